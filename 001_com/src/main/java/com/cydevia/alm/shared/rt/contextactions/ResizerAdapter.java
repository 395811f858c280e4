/*
 * Hides how a given element is resized behind one contract used by RichTextElementGridResizer.
 * That class calls setElement first, then checks canResize and canShowResizerGrid. It then reads
 * the element, container, ranges, tooltip and offset to place the grid, and calls setSize when the
 * grid reports a new size.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.widget.composite.resizer.GridTooltip;
import com.cydevia.alm.shared.widget.composite.resizer.Point;
import com.cydevia.alm.shared.widget.composite.resizer.ResizeRanges;
import com.cydevia.alm.shared.widget.composite.resizer.SizeDimensions;

import org.jetbrains.annotations.NotNull;

public interface ResizerAdapter<C extends CommonEventContextBase> {

	void setElement(@NotNull HtmlElement element, @NotNull C eventContext);

	@NotNull
	HtmlElement getElementToResize();

	@NotNull
	HtmlElement getContainerElement();

	@NotNull
	ResizeRanges getResizeRanges();

	boolean canResize();

	boolean canShowResizerGrid();

	void setSize(@NotNull SizeDimensions sizeDimensions);

	@NotNull
	GridTooltip getGridTooltip();

	@NotNull
	Point getOffsetPoint();
}
