/*
 * Holds a body's vertical and horizontal scroll position as immutable values, together with an
 * optional outer scroll state.
 */
package com.cydevia.alm.shared.rt.selection.impl;

import com.cydevia.alm.shared.widget.input.OuterScrollState;

import org.jetbrains.annotations.Nullable;

public final class HtmlScrollState {

	private final int scrollTop;
	private final int scrollLeft;
	private final OuterScrollState outer;

	public HtmlScrollState(int scrollTop, int scrollLeft, @Nullable OuterScrollState outer) {
		this.scrollTop = scrollTop;
		this.scrollLeft = scrollLeft;
		this.outer = outer;
	}

	public int getScrollTop() {
		return this.scrollTop;
	}

	public int getScrollLeft() {
		return this.scrollLeft;
	}

	/**
	 * Does nothing when no outer state was given.
	 */
	public void restoreOuter() {
		if (this.outer != null) {
			this.outer.restore();
		}
	}

}
