/*
 * Applies a drag-resize of one table cell to its table, turning the offsets in a SizeDimensions
 * into inline pixel widths and heights on the cell, its neighbours, its row or the previous row,
 * and the table. execute runs the steps in a fixed order. fixTableWidth first measures the table
 * and, for a percent-width table, pins table and cell widths in pixels. changeWidth and
 * changeHeight then apply the offsets. fixTableWidthUnit converts a changed table width back to
 * percent when needed, and fixTableMacroParams writes that width into the table macro parameters
 * encoded in the table's id attribute.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangeTreeIterator;
import com.cydevia.alm.shared.html.style.LengthProperty;
import com.cydevia.alm.shared.html.style.PaddingSpecificProperty;
import com.cydevia.alm.shared.html.style.Unit;
import com.cydevia.alm.shared.rt.parts.impl.TableUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.composite.resizer.SizeDimensions;
import com.cydevia.portal.shared.wiki.WikiEditHelper;
import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableResizerForCommand {
	private SizeDimensions sizeDimensions;
	private InternalHtmlElement tdElement;

	/** elem for which style sizes are computed */
	private final InternalHtmlElement containerTable;
	/**
	 * Only affects height measurement; getElementWidth subtracts horizontal padding whatever this
	 * flag says.
	 */
	private boolean considerPaddings;

	/**
	 * Content width of the table before any change; used as the denominator when converting a new
	 * pixel width back to percent.
	 */
	private int tableInitWidth;
	/**
	 * Stays null unless the table's own style width is in percent, which is what decides whether
	 * the result is written back as a percentage.
	 */
	private Double tableInitWidthPCT;

	/**
	 * Stays null unless changeWidth had to grow or shrink the table itself, because the cell had
	 * no neighbour on the right; fixTableWidthUnit uses null to mean the table width is unchanged.
	 */
	private Integer newTableWidth = null;

	public TableResizerForCommand(@NotNull SizeDimensions sizeDimensions, @NotNull final InternalHtmlElement tdElement,
			@NotNull InternalHtmlElement containerTable, boolean considerPaddings) {
		this.sizeDimensions = sizeDimensions;
		this.tdElement = tdElement;
		this.containerTable = containerTable;
		this.considerPaddings = considerPaddings;
	}

	public void execute() {
		// Has to run before the resize, so that a percent-width table and its cells carry pixel
		// widths the offsets can be added to.
		fixTableWidth();
		changeWidth(sizeDimensions);
		changeHeight(sizeDimensions);
		String widthToParam = fixTableWidthUnit();

		if (widthToParam != null) {
			fixTableMacroParams(widthToParam);
		}
	}

	@Nullable
	private String fixTableWidthUnit() {
		// Null tells execute to leave the macro parameters alone.
		String widthToParam = null;

		if (newTableWidth == null) {
			// The table width did not change, so the percent width that fixTableWidth replaced
			// with pixels is put back.
			setOldWidthPctValue();
			return widthToParam;
		}

		if (tableInitWidthPCT != null) {
			// Keeps the original ratio of percent to pixels: a table first 600px wide at 50% and
			// now 660px gives 660 * 50 / 600 = 55.0.
			double newTableWidthPct = newTableWidth.intValue() * tableInitWidthPCT / tableInitWidth;
			// Rounds to two decimals: 33.3333 becomes 3333.33, is rounded to 3333 and divided back
			// to 33.33.
			newTableWidthPct = Math.round(newTableWidthPct * 100) / 100D;
			containerTable.getStyle().getWidth().setValue(newTableWidthPct, Unit.PCT);
			// Uses Java's double-to-string form, so 55.0 becomes "55.0%".
			widthToParam = newTableWidthPct + "%";
		} else {
			widthToParam = newTableWidth + "px";
		}

		return widthToParam;
	}

	private void setOldWidthPctValue() {
		if (tableInitWidthPCT != null) {
			containerTable.getStyle().getWidth().setValue(tableInitWidthPCT, Unit.PCT);
		}
	}

	private void fixTableMacroParams(String widthToParam) {

		Map<String, String> params = WikiEditHelper.parseParamsFromId(containerTable.getId());
		if (params == null) { // found no wiki macro id attribute
			return;
		} else {

			String macroName = params.get("name");
			// Only a macro named "table" is updated; the name is compared after trimming, and any
			// other macro id is left untouched.
			if (StringUtils.areEqualTrimmed(macroName, "table")) {

				WikiMacro tableMacro = new WikiMacro(params);
				Map<String, String> tableMacroParams = tableMacro.parseParametersAsNamed();

				if (tableMacroParams == null) {
					// A table macro with no named parameters still gets a map, so the width can be
					// added.
					tableMacroParams = new LinkedHashMap<String, String>();
				}
				tableMacroParams.put("width", widthToParam);

				updateTableMacroParams(tableMacroParams);

			}
		}
	}

	private void updateTableMacroParams(Map<String, String> tableMacroParams) {
		// The parameters are copied into a new map before the macro id string is rebuilt and
		// stored back as the table id.
		WikiMacro tableMacro = new WikiMacro("table", new LinkedHashMap<String, String>(tableMacroParams));
		String newId = WikiEditHelper.createIDStr("macro", tableMacro.createParamsMap());
		containerTable.setId(newId);
	}

	private void changeWidth(@NotNull SizeDimensions sizeDimensions) {
		// The column index counts only the element siblings before the cell, so text nodes between
		// cells do not shift it.
		int currentColumnIndex = getPreviousSiblingCount();

		boolean canAdjustRightColumn = checkCanAdjustColumnWidthOnRight(sizeDimensions, currentColumnIndex);

		// Neighbour widths are measured before any style is written, so the cell and both of its
		// neighbours are computed from the same layout.
		Integer newLeftColumnWidth = null;
		Integer newRightColumnWidth = null;

		if (checkCanAdjustColumnWidthOnLeft(sizeDimensions, currentColumnIndex)) {
			// The left neighbour shrinks by as much as the cell grows to the left, e.g. a 150px
			// neighbour with left = 20 becomes 130px.
			newLeftColumnWidth = getCellNewWidth(getPreviousElementSibling(tdElement), -sizeDimensions.left);
		}

		if (canAdjustRightColumn) {
			newRightColumnWidth = getCellNewWidth(getNextElementSibling(tdElement), -sizeDimensions.right);
		}

		if (checkWidthHasChanged(sizeDimensions)) {
			// The cell takes both offsets; a 100px cell with left = 10 and right = 20 becomes
			// 130px.
			int newColumnWidth = getCellNewWidth(tdElement, sizeDimensions.left + sizeDimensions.right);

			// With no element to the right, the extra width goes to the table itself: right = 20
			// on a 500px table makes it 520px.
			if (!canAdjustRightColumn) {
				int newTableWidth = getElementWidth(containerTable) + sizeDimensions.right;
				changeTableWidth(newTableWidth);
			}
			// Sets the width on every cell of the column, not just the dragged cell.
			adjustColumnWidth(currentColumnIndex, newColumnWidth);

			if (newLeftColumnWidth != null) {
				adjustColumnWidth(currentColumnIndex - 1, newLeftColumnWidth);
			}
			if (newRightColumnWidth != null) {
				adjustColumnWidth(currentColumnIndex + 1, newRightColumnWidth);
			}
		}
	}

	private void changeTableWidth(int width) {
		this.newTableWidth = width;
		containerTable.getStyle().getWidth().setValue((double) width, Unit.PX);
	}

	private void fixTableWidth() {
		LengthProperty width = containerTable.getStyle().getWidth();
		tableInitWidthPCT = null;
		// Measured before the unit check, so pixel tables also record it.
		tableInitWidth = getElementWidth(containerTable);
		if (!Unit.PCT.equals(width.getUnit())) {
			return;
		}

		tableInitWidthPCT = width.getLength();
		// Walks the table subtree and records the measured pixel width of the table and each td or
		// th. shouldGoDeep does the recording; it does not descend into cells, so tables nested
		// inside a cell are not reached.
		HtmlRangeTreeIterator iterator = new HtmlRangeTreeIterator(HtmlRange.createForNode(containerTable));
		final StrictListImpl<ChangeData> nodesToUpdate = new StrictListImpl<ChangeData>();
		iterator.visit(new HtmlRangeTreeIterator.Visitor() {

			@Override
			public boolean visit(@NotNull HtmlNode node) {
				return false;
			}

			@Override
			public boolean shouldGoDeep(@NotNull HtmlNode node) {

				if (node.is().table() || node.is().td() || node.is().th()) {

					if (node instanceof InternalHtmlElement) {
						InternalHtmlElement element = (InternalHtmlElement) node;
						nodesToUpdate.add(new ChangeData(element, getElementWidth(element) + "px"));
					}
				}
				return !(node.is().td() || node.is().th());
			}
		});

		// Styles are written only after the whole walk, so none of the measurements is taken after
		// an earlier width has already been rewritten.
		for (ChangeData node : nodesToUpdate) {
			node.element.getStyle().setProperty("width", node.newSize);
		}

	}

	private int getElementWidth(@NotNull InternalHtmlElement element) {
		// The client width minus any defined computed left and right padding gives the content
		// width that the inline width property sets.
		int width = element.getClientWidth();

		PaddingSpecificProperty paddingLeft = element.getComputedStyle().getPadding().left();
		PaddingSpecificProperty paddingRight = element.getComputedStyle().getPadding().right();

		if (paddingLeft.getLength().isDefined()) {
			width -= paddingLeft.getLength().getLength();
		}

		if (paddingRight.getLength().isDefined()) {
			width -= paddingRight.getLength().getLength();
		}

		return width;
	}

	private int getCellHeight(@NotNull InternalHtmlElement element) {
		int height = element.getClientHeight();

		if (considerPaddings) {

			PaddingSpecificProperty paddingTop = element.getComputedStyle().getPadding().top();
			PaddingSpecificProperty paddingBottom = element.getComputedStyle().getPadding().bottom();

			if (paddingTop.getLength().isDefined()) {
				height -= paddingTop.getLength().getLength();
			}

			if (paddingBottom.getLength().isDefined()) {
				height -= paddingBottom.getLength().getLength();
			}
		}

		return height;
	}

	private int getCellNewWidth(HtmlNode cellNode, int widthCorrection) {
		InternalHtmlElement cellElement = convertNodeToInternalElem(cellNode);

		if (cellElement != null) {
			return getElementWidth(cellElement) + widthCorrection;
		} else {
			// A node that is not an element (for example no sibling) yields 0 instead of a width.
			return 0;
		}

	}

	private int getCellNewHeight(HtmlNode cellNode, int widthCorrection) {
		InternalHtmlElement cellElement = convertNodeToInternalElem(cellNode);

		if (cellElement != null) {
			return getCellHeight(cellElement) + widthCorrection;
		} else {
			return 0;
		}

	}

	private boolean checkWidthHasChanged(SizeDimensions sizeDimensions) {
		if (sizeDimensions.left == 0 && sizeDimensions.right == 0) {
			return false;
		}
		return true;
	}

	private boolean checkCanAdjustColumnWidthOnLeft(@NotNull SizeDimensions sizeDimensions, int currentColumnIndex) {
		// Index 0 is the first column, which has no left neighbour to shrink.
		if (sizeDimensions.left == 0 || currentColumnIndex <= 0) {
			return false;
		}
		return true;
	}

	private boolean checkCanAdjustColumnWidthOnRight(@NotNull SizeDimensions sizeDimensions, int currentColumnIndex) {
		// Finds the next element sibling, skipping text nodes.
		if (sizeDimensions.right == 0 || getNextElementSibling(tdElement) == null) {
			return false;
		}
		return true;
	}

	private void adjustColumnWidth(int columnIndex, int newWidth) {

		// The cells come from TableUtils by column index, ignoring spans, and each gets the same
		// pixel width.
		StrictList<HtmlElement> cells = TableUtils.getCellsFromColumnIgnoreSpans(containerTable, columnIndex);
		String width = newWidth + "px";
		for (HtmlElement cell : cells) {
			cell.getStyle().setProperty("width", width);
		}
	}

	/**
	 * Counts the previous sibling elements, skipping text nodes, to get the column index.
	 */
	private int getPreviousSiblingCount() {
		HtmlNode previousNode = tdElement.getPreviousSibling();
		int count = 0;
		while (previousNode != null) {
			if (previousNode.isElement()) {
				count++;
			}
			previousNode = previousNode.getPreviousSibling();
		}
		return count;
	}

	@Nullable
	private static HtmlNode getPreviousElementSibling(@NotNull HtmlNode node) {
		HtmlNode sibling = node.getPreviousSibling();
		while (sibling != null && !sibling.isElement()) {
			sibling = sibling.getPreviousSibling();
		}
		return sibling;
	}

	@Nullable
	private static HtmlNode getNextElementSibling(@NotNull HtmlNode node) {
		HtmlNode sibling = node.getNextSibling();
		while (sibling != null && !sibling.isElement()) {
			sibling = sibling.getNextSibling();
		}
		return sibling;
	}

	private void changeHeight(@NotNull SizeDimensions sizeDimensions) {
		adjustPreviousRowHeight(sizeDimensions);
		adjustCurrentLineHeight(sizeDimensions);
	}

	private void adjustPreviousRowHeight(@NotNull SizeDimensions sizeDimensions) {
		// A top offset resizes the row above, since dragging the top edge moves the border shared
		// with that row.
		if (sizeDimensions.top == 0) {
			return;
		}
		InternalHtmlElement trElemInter = convertNodeToInternalElem(tdElement.getParent());

		InternalHtmlElement previousSiblingTr = null;
		if (trElemInter != null) {
			previousSiblingTr = convertNodeToInternalElem(trElemInter.getPreviousSibling());
		}

		if (previousSiblingTr == null) {
			return;
		}

		StrictList<HtmlNode> childTds = previousSiblingTr.getChildNodes();
		// The first child node of the previous row sets the new height; if that child is not an
		// element, nothing changes.
		InternalHtmlElement firstTd = convertNodeToInternalElem(childTds.get(0));
		if (firstTd == null) {
			return;
		}
		// Dragging the top edge down by 15 shrinks a 40px previous row to 25px; results below zero
		// are clamped to 0.
		int cellNewHeight = getCellNewHeight(firstTd, -sizeDimensions.top);

		cellNewHeight = cellNewHeight < 0 ? 0 : cellNewHeight;
		String newHeight = cellNewHeight + "px";

		// Every element child of the previous row gets the same height, so the row stays even.
		for (HtmlNode htmlNode : childTds) {
			InternalHtmlElement td = convertNodeToInternalElem(htmlNode);
			if (td != null) {
				td.getStyle().setProperty("height", newHeight);
			}
		}
	}

	private void adjustCurrentLineHeight(@NotNull SizeDimensions sizeDimensions) {
		if (sizeDimensions.bottom == 0) {
			return;
		}

		// The bottom offset grows the cell directly: a 30px cell with bottom = 12 becomes 42px,
		// with negative results clamped to 0.
		int cellNewHeight = getCellNewHeight(tdElement, sizeDimensions.bottom);

		cellNewHeight = cellNewHeight < 0 ? 0 : cellNewHeight;
		tdElement.getStyle().setProperty("height", cellNewHeight + "px");

		// All other element cells in the same row get the same height, so the row stays aligned.
		adjustCellsHeightOnLeft(cellNewHeight);
		adjustCellsHeightOnRight(cellNewHeight);
	}

	private void adjustCellsHeightOnLeft(int cellNewHeight) {
		HtmlNode node = tdElement.getPreviousSibling();
		while (node != null) {
			InternalHtmlElement prevTd = convertNodeToInternalElem(node);
			if (prevTd != null) {
				prevTd.getStyle().setProperty("height", cellNewHeight + "px");
			}
			node = node.getPreviousSibling();
		}
	}

	private void adjustCellsHeightOnRight(int cellNewHeight) {
		HtmlNode node = tdElement.getNextSibling();
		while (node != null) {
			InternalHtmlElement prevTd = convertNodeToInternalElem(node);
			if (prevTd != null) {
				prevTd.getStyle().setProperty("height", cellNewHeight + "px");
			}
			node = node.getNextSibling();
		}
	}

	@Nullable
	private static InternalHtmlElement convertNodeToInternalElem(@Nullable HtmlNode node) {

		if (node == null || !node.isElement()) {
			return null;
		}

		// Casts whatever asElement returns to InternalHtmlElement; any other element type would
		// fail here with a ClassCastException.
		return (InternalHtmlElement) node.asElement();
	}

	/**
	 * Holds one pending width change, so the widths can be written after the tree walk ends.
	 */
	private static class ChangeData {
		public InternalHtmlElement element;
		public String newSize;

		public ChangeData(InternalHtmlElement element, String newSize) {
			this.element = element;
			this.newSize = newSize;
		}
	}
}
