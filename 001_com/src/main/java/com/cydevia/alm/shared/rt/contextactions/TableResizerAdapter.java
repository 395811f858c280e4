/*
 * Works out, for a clicked table cell, whether it can be resized by dragging and how far each of
 * its four edges may move. setElement is the single entry point: it clears the previous cell and
 * then, for a td or th inside a table, records the cell, its table and context references to both.
 * It then reads the span and cell-count checks, builds the resize ranges, picks the tooltip set
 * and asks the subclass for the offset point, in that order. The getters then hand those results
 * to the resizer grid, and setSize forwards the final dimensions to the subclass.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.rt.parts.impl.TableUtils;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.widget.composite.resizer.GridTooltip;
import com.cydevia.alm.shared.widget.composite.resizer.Point;
import com.cydevia.alm.shared.widget.composite.resizer.ResizeRanges;
import com.cydevia.alm.shared.widget.composite.resizer.SizeDimensions;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TableResizerAdapter<C extends CommonEventContextBase> implements ResizerAdapter<C> {

	/**
	 * Subtracted from every width measured below, so a drag can never shrink a cell below about
	 * 20px.
	 */
	private final static int MIN_CELL_WIDTH_SPACE_PX = 20;
	private final static int MIN_CELL_HEIGHT_SPACE_PX = 0;
	
	/**
	 * Static and shared by all instances; initializeTooltips rewrites their text on every
	 * construction, so the last constructed adapter's localization applies to all of them.
	 */
	private static final GridTooltip TABLE_WITH_SPANS_TOOLTIP = new GridTooltip(); 
	private static final GridTooltip TABLE_WITHOUT_SPANS_TOOLTIP = new GridTooltip();
	
	protected InternalHtmlElement tdElement;
	/**
	 * Kept so that subclasses can resolve the cell again inside a later event context instead of
	 * using the raw element.
	 */
	protected HtmlNodeReference<HtmlElement, C> tdElementReference;
	protected InternalHtmlElement containerTable;
	protected HtmlNodeReference<HtmlElement, C>  containerTableReference;
	private ResizeRanges resizeRanges;
	
	@NotNull
	protected GridTooltip gridTooltip = TABLE_WITHOUT_SPANS_TOOLTIP;
	protected boolean cellsContainSpans = true;
	@NotNull
	protected Point offsetPoint = new Point();
	@NotNull
	protected UiContext context;
	
	private int numberOfCells;
	
	public TableResizerAdapter(@NotNull UiContext context) {
		this.context = context;
		initializeTooltips(context);
	}

	@Override
	public void setElement(@NotNull HtmlElement element, @NotNull C eventContext) {
		tdElement = null;
		tdElementReference = null;
		containerTable = null;
		containerTableReference = null;
		gridTooltip = TABLE_WITHOUT_SPANS_TOOLTIP;
		if (!(element.is().td() || element.is().th())) {
			return;
		}
		containerTable = convertNodeToInternalElem(element.findAncestor(
				HtmlUtils.TABLE_SELECTOR));
		if (containerTable != null) {
			containerTableReference = eventContext.getNodeReference(containerTable);
			tdElement = (InternalHtmlElement)element;
			tdElementReference = eventContext.getNodeReference(element);

			// These two checks must run before setupResizeRanges and setupGridTooltip, because
			// canResize and the tooltip choice both read their results.
			cellsContainSpans = TableUtils.checkTableContainsCellsWithSpans(containerTable);
			numberOfCells = TableUtils.checkTableHasSameNumberOfCellsInEachRow(containerTable);
			setupResizeRanges();
			setupGridTooltip();
			setupOffsetPoint();
		}
	}

	/**
	 * The values 0 and -1 from the row-cell count are treated as "no usable column count"; any
	 * other value is accepted.
	 */
	private boolean checkValidNumberOfCells() {
		if(numberOfCells == 0 || numberOfCells == -1) {
			return false;
		}
		return true;
	}
	
	private void setupGridTooltip() {
		// The empty tooltip set is used only when the table has no spans and a valid cell count;
		// every other case shows the "not supported" text on all four edges.
		if(!cellsContainSpans && checkValidNumberOfCells()) {
			gridTooltip = TABLE_WITHOUT_SPANS_TOOLTIP;
		} else {
			gridTooltip = TABLE_WITH_SPANS_TOOLTIP;			
		}
	}

	@Override
	@NotNull
	public ResizeRanges getResizeRanges() {
		return resizeRanges;
	}
	
	private void setupResizeRanges() {
		// A fresh ResizeRanges is built on every call, so a table that cannot be resized keeps
		// whatever defaults ResizeRanges starts with.
		resizeRanges = new ResizeRanges();
		if (canResize()) {
			GWT.log("td offsetWidth:" + tdElement.getOffsetWidth()+", height: " + tdElement.getOffsetHeight());
			setupHorizontalRanges();
			setupVerticalRanges();	
		}
	}

	private void setupHorizontalRanges() {
		setupHorizontalRangeForRightDragger();
		setupHorizontalRangeForLeftDragger();
		GWT.log(resizeRanges.horizontalRight.right + " " + resizeRanges.horizontalRight.left);
		GWT.log(resizeRanges.horizontalLeft.right + " " + resizeRanges.horizontalLeft.left);
	}

	private void setupVerticalRanges() {
		setupVericalRangeForBottomDragger();
		setupVerticalRangeForTopDragger();
		GWT.log("vertical: " + resizeRanges.verticalUp.up + " " + resizeRanges.verticalUp.down);
		GWT.log("vertical: " + resizeRanges.verticalDown.up + " " + resizeRanges.verticalDown.down);
	}

	private void setupHorizontalRangeForRightDragger() {
		// A following text node converts to null, so the cell is then handled as the last in its
		// row.
		HtmlNode nextSiblingTd = tdElement.getNextSibling();
		InternalHtmlElement nextSiblingTdInter = convertNodeToInternalElem(nextSiblingTd);
		if (nextSiblingTdInter == null) {
			resizeRanges.horizontalRight.right = -1;
			// right is -1 when there is no next cell. Example: a 120px cell next to an 80px cell
			// gives left = 100 and right = 60.
			resizeRanges.horizontalRight.left = getNodeOffsetWidthDimension(tdElement, MIN_CELL_WIDTH_SPACE_PX);
		} else {
			resizeRanges.horizontalRight.right = getNodeOffsetWidthDimension(nextSiblingTdInter, MIN_CELL_WIDTH_SPACE_PX);
			resizeRanges.horizontalRight.left = getNodeOffsetWidthDimension(tdElement, MIN_CELL_WIDTH_SPACE_PX);
		}
	}

	private void setupHorizontalRangeForLeftDragger() {
		HtmlNode previousSiblingTd = tdElement.getPreviousSibling();
		InternalHtmlElement previousSiblingTdInter = convertNodeToInternalElem(previousSiblingTd);
		// This tests the raw sibling rather than the converted one. A preceding text node
		// therefore takes the else branch, where the null conversion makes left 0.
		if (previousSiblingTd == null) {
			resizeRanges.horizontalLeft.right = 0;
			resizeRanges.horizontalLeft.left = 0;
		} else {
			resizeRanges.horizontalLeft.right = getNodeOffsetWidthDimension(tdElement, MIN_CELL_WIDTH_SPACE_PX);
			resizeRanges.horizontalLeft.left = getNodeOffsetWidthDimension(previousSiblingTdInter, MIN_CELL_WIDTH_SPACE_PX);
		}
	}
	
	private void setupVericalRangeForBottomDragger() {
		// With a zero correction, up is the full cell height and down is always -1.
		resizeRanges.verticalDown.up = getNodeOffsetHeightDimension(tdElement, MIN_CELL_HEIGHT_SPACE_PX);
		resizeRanges.verticalDown.down = -1;
	}
	
	private void setupVerticalRangeForTopDragger() {
		InternalHtmlElement trElemInter = convertNodeToInternalElem(tdElement.getParent());
		// If the cell's parent is not an element, verticalUp keeps its defaults from the new
		// ResizeRanges.
		if(trElemInter != null) {
			InternalHtmlElement previousSiblingTr = convertNodeToInternalElem(trElemInter.getPreviousSibling());
			// The first row has no row above it to shrink, so both limits are 0.
			if(previousSiblingTr == null) {
				resizeRanges.verticalUp.up = 0;
				resizeRanges.verticalUp.down = 0;
			} else {
				resizeRanges.verticalUp.up = getNodeOffsetHeightDimension(previousSiblingTr, MIN_CELL_HEIGHT_SPACE_PX);
				resizeRanges.verticalUp.down = -1;
			}
		}
	}

	/**
	 * Returns 0 for a null element, otherwise offsetWidth minus correction clamped at 0; for
	 * example, 15px minus 20 gives 0.
	 */
	private int getNodeOffsetWidthDimension(@Nullable InternalHtmlElement tdInternalElem, int correction) {
		if (tdInternalElem != null) {
			int offsetWidth = tdInternalElem.getOffsetWidth();
			return getNonNegativeValue(offsetWidth-correction);
		} else {
			return 0;
		}
	}
	
	private int getNodeOffsetHeightDimension(@Nullable InternalHtmlElement trInternalElem, int correction) {
		if (trInternalElem != null) {
			int offsetWidth = trInternalElem.getOffsetHeight();
			return getNonNegativeValue(offsetWidth-correction);
		} else {
			return 0;
		}
	}
	
	private int getNonNegativeValue(int value) {
		if(value < 0) {
			return 0;
		}
		return value;
	}
	
	@Nullable
	private static InternalHtmlElement convertNodeToInternalElem(@Nullable HtmlNode node) {
		if(node != null && node.isElement()) {
			return (InternalHtmlElement)(node.asElement());
		}
		
		return null;
	}
	
	@Override
	public boolean canResize() {
		// Tables with the id cydevia_teststeps_table are never resizable, whatever their shape.
		if (containerTable == null || "cydevia_teststeps_table".equals(containerTable.getId()) || cellsContainSpans || !checkValidNumberOfCells()) {
			return false;
		}
		if (tdElement != null && tdElement.isElement() && (tdElement.is().td() || tdElement.is().th()) ) {
			return true;
		}
		 
		return false;
	}

	@Override
	public boolean canShowResizerGrid() {
		// This is looser than canResize: the grid is still shown for tables with spans, where the
		// tooltip explains why dragging is not supported.
		if(tdElement != null && containerTable != null) {
			return true;
		}
		return false;
	}
	
	@Override
	@NotNull
	public HtmlElement getElementToResize() {
		return tdElement;
	}
	
	@Override
	@NotNull
	public HtmlElement getContainerElement() {
		return containerTable;
	}

	@Override
	public void setSize(@NotNull SizeDimensions sizeDimensions) {
		executeSizeChange(sizeDimensions);
		
	}
	
	@Override
	@NotNull
	public GridTooltip getGridTooltip() {
		return gridTooltip;
	}
	
	private void initializeTooltips(UiContext context) {
		String notSupportedResizing = context.localization().getString("dle.resizerGrid.spansAreNotSupported.tooltip");
		
		TABLE_WITH_SPANS_TOOLTIP.verticalDown = notSupportedResizing;
		TABLE_WITH_SPANS_TOOLTIP.verticalUp = notSupportedResizing;
		TABLE_WITH_SPANS_TOOLTIP.horizontalLeft = notSupportedResizing;
		TABLE_WITH_SPANS_TOOLTIP.horizontalRight = notSupportedResizing;
		
		TABLE_WITHOUT_SPANS_TOOLTIP.verticalDown = null;
		TABLE_WITHOUT_SPANS_TOOLTIP.verticalUp = null;
		TABLE_WITHOUT_SPANS_TOOLTIP.horizontalLeft = null;
		TABLE_WITHOUT_SPANS_TOOLTIP.horizontalRight = null;
	}


	abstract protected void executeSizeChange(@NotNull SizeDimensions sizeDimensions);
	
	abstract protected void setupOffsetPoint();
	
	@Override
	@NotNull 
	public Point getOffsetPoint() {
		return this.offsetPoint;
	}
	
}
