/*
 * Shares a parent width among bubbles, smallest first: each bubble gets its natural width if that
 * fits, otherwise an equal share of the width still left.
 */
package com.cydevia.alm.shared.tracker.query.impl;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.widget.composite.WithNaturalSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BubblesLayout {
	private ArrayList<WithNaturalSize> elements = new ArrayList<WithNaturalSize>();

	/**
	 * Each bubble is wrapped, and the wrappers pass both pixel and percentage sizes through to the
	 * bubble; resize only ever sets pixels.
	 */
	public BubblesLayout(StrictList<? extends WithNaturalSize> bubbles) {
		for(final WithNaturalSize withNaturalSize : bubbles) {
			// the natural size is captured once so later resizing does not change it
			final int width = withNaturalSize.getNaturalSize();
			elements.add(new WithNaturalSize() {
				@Override
				public void setSizeInPx(int size) {
					withNaturalSize.setSizeInPx(size);
				}
				@Override
				public int getNaturalSize() {
					return width;
				}
				@Override
				public void setSizeInPct(int size) {
					withNaturalSize.setSizeInPct(size);
				}
			});
		}
	}
	
	private void sort() {
		// Ascending natural size. Collections.sort is stable, so bubbles of equal size keep their
		// input order.
		Collections.sort(elements, new Comparator<WithNaturalSize>() {
			@Override
			public int compare(WithNaturalSize o1, WithNaturalSize o2) {
				int size1 = o1.getNaturalSize();
				int size2 = o2.getNaturalSize();
				if(size1 == size2) {
					return 0;
				}
				return size1 > size2 ? 1 : -1;
			}
		});
	}

	public void resize(int parentSize) {
		// A negative width is clamped to zero, so every bubble then gets 0.
		if(parentSize < 0) {
			parentSize = 0;
		}
		sort();
		// smallest first; each element gets at most an even share of the space still left
		int size = parentSize;
		int numberOfElements = elements.size();
		for(WithNaturalSize bubble : elements) {
			// Example: parent 300 with natural sizes 50, 200, 200 gives min(50,100)=50, then
			// min(200,125)=125, then min(200,125)=125, which sums to 300. With no bubbles the loop
			// never runs, so nothing is divided by zero.
			int width = Math.min(bubble.getNaturalSize(), size / numberOfElements);
			bubble.setSizeInPx(width);
			size -= width;
			numberOfElements --;
		}
	}
}
