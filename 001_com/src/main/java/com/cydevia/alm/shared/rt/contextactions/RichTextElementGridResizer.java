/*
 * Shows a resize grid over one element at a time and applies grid size changes through a
 * ResizerAdapter. startResizing records a reference to the element and its event context, hands
 * the element to the adapter and configures the grid from what the adapter reports. When the grid
 * reports a change, the adapter sets the size and resizing restarts on the same element, so the
 * grid follows the new size.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.widget.composite.resizer.SharedResizeGrid;
import com.cydevia.alm.shared.widget.composite.resizer.SizeDimensions;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextElementGridResizer<T extends CommonEventContextBase> {

	@NotNull
	private final ResizerAdapter resizerAdapter;
	@NotNull
	private SharedResizeGrid resizerGrid;
	private SharedRichTextArea area;
	/**
	 * Reference to the element being resized. startResizing uses it to skip repeated calls for the
	 * same element. Clearing it forces the next start to run in full.
	 */
	private HtmlNodeReference<HtmlElement, T> lastTargetElement = null;
	private T lastEventContext = null;

	public RichTextElementGridResizer(@NotNull ResizerAdapter resizerAdapter, @NotNull UiContext context, @Nullable SharedRichTextArea area) {
		this.resizerAdapter = resizerAdapter;
		this.area = area;
		this.resizerGrid = context.create().composite().resizerGrid()
				.addSizeChangeListener(new SharedResizeGrid.SizeChangedListener() {
					@Override
					public void sizeChanged(@NotNull SizeDimensions sizeDimensions) {
						sizeChangedHandler(sizeDimensions);
					}
				});
	}

	/**
	 * Only real changes are applied. The element is resolved again after the size change, and the
	 * reference is cleared first so the restart is not skipped as a repeat.
	 */
	private void sizeChangedHandler(@NotNull SizeDimensions sizeDimensions) {
		if (sizeDimensions.sizeChanged()) {
			resizerAdapter.setSize(sizeDimensions);
			HtmlElement elem = lastTargetElement.get(lastEventContext);
			lastTargetElement = null;
			if (elem != null) {
				startResizing(elem, lastEventContext);
			}
		}
	}

	public void startResizing(@NotNull HtmlElement element, @NotNull T eventContext) {
		// A repeated call for the element already being resized does nothing.
		if (lastTargetElement != null) {
			HtmlElement lastElement = lastTargetElement.get(eventContext);
			if (lastElement == element) {
				return;
			}
		}

		lastTargetElement = eventContext.getNodeReference(element);
		lastEventContext = eventContext;

		resizerAdapter.setElement(element, eventContext);

		resizerGrid.setEnabled(true);

		// If the adapter can't resize, the grid is either stopped, when it is also not to be
		// shown, or shown but disabled.
		if (!resizerAdapter.canResize()) {
			if (!resizerAdapter.canShowResizerGrid()) {
				resizerGrid.stopResizing();
				return;
			}

			// The grid is still shown, but the element itself can't be resized through it
			resizerGrid.setEnabled(false);
		}

		HtmlElement elementToResize = resizerAdapter.getElementToResize();
		HtmlElement containerElement = resizerAdapter.getContainerElement();
		resizerGrid
				.setContainerElement(containerElement)
				.setOffsetArea(area)
				.setGridTooltip(resizerAdapter.getGridTooltip())
				.setOffsetPoint(resizerAdapter.getOffsetPoint())
				.startResizing(elementToResize, resizerAdapter.getResizeRanges());
	}

	/**
	 * Clearing the reference lets the next startResizing run in full even for the same element.
	 */
	public void stopResizing() {
		lastTargetElement = null;
		resizerGrid.stopResizing();
	}
}
