/*
 * Static helpers that navigate HTML table structure: finding a cell's row, neighbouring rows and
 * the cells of one column, and checking for spanned cells or an even cell count per row. Column
 * lookup picks cells by their position among a row's element children and ignores colspan and
 * rowspan, so its results match the visual columns only when checkTableContainsCellsWithSpans
 * returns false.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableUtils {

	private TableUtils() {
	}

	public static boolean isTableRowElement(@NotNull HtmlNode node) {
		return node.is().tr();
	}

	@Nullable
	public static HtmlElement findParentRow(@NotNull final HtmlElement tableElement, @NotNull final HtmlElement tdElement) {

		HtmlNode result = tdElement.findAncestor(new ModelNodeSelector<HtmlNode>() {

			@Override
			public boolean matches(@NotNull HtmlNode node) {
				// Stopping at this table keeps the search from escaping into a row of an enclosing
				// table; the result is the nearest ancestor that is either a row or this table.
				if (node == tableElement || isTableRowElement(node)) {
					return true;
				}
				return false;
			}

		});
		return result == null ? null : result.asElement();
	}

	@Nullable
	public static HtmlElement findPreviousRow(@NotNull HtmlElement rowElement) {
		assert isTableRowElement(rowElement);
		// The sibling is not checked to be a row; null means the row is the first child of its
		// parent.
		HtmlNode previousTr = rowElement.getPreviousSibling();
		if (previousTr != null) {
			return previousTr.asElement();
		}
		return null;
	}

	@Nullable
	public static HtmlElement findNextRow(@NotNull HtmlElement rowElement) {
		assert isTableRowElement(rowElement);
		// The sibling is not checked to be a row; null means the row is the last child of its
		// parent.
		HtmlNode nextTr = rowElement.getNextSibling();
		if (nextTr != null) {
			return nextTr.asElement();
		}
		return null;
	}

	@NotNull
	public static StrictList<HtmlElement> getCellsFromColumnIgnoreSpans(@NotNull HtmlElement tableElement, final int columnIndex) {
		assert tableElement.is().table();
		StrictList<HtmlElement> result = new StrictListImpl<HtmlElement>();

		// Cells are collected in the order: thead, then tbody and direct tr rows, then tfoot.
		// Avoid rebuilding all nodes list...
		StrictList<HtmlNode> childNodes = tableElement.getChildNodes();
		// Only the first thead counts, every tbody and every direct tr follow in child order, and
		// only the first tfoot is appended at the end.
		for (HtmlNode childNode : childNodes) {
			if (childNode.is().thead()) {
				result.addAll(getCellsFromColumn(columnIndex, childNode.asElement()));
				break;
			}
		}
		for (HtmlNode childNode : childNodes) {
			if (childNode.is().tbody()) {
				result.addAll(getCellsFromColumn(columnIndex, childNode.asElement()));
			} else if (childNode.is().tr()) {
				// A row too short for the column index makes getCellElementByIndex throw
				// IllegalStateException, which aborts the whole collection.
				result.add(getCellElementByIndex(columnIndex, childNode));
			}
		}
		for (HtmlNode childNode : childNodes) {
			if (childNode.is().tfoot()) {
				result.addAll(getCellsFromColumn(columnIndex, childNode.asElement()));
				break;
			}
		}

		return result;
	}

	@NotNull
	private static StrictList<HtmlElement> getCellsFromColumn(int columnIndex, HtmlElement trParentElem) {
		StrictList<HtmlElement> result = new StrictListImpl<HtmlElement>();
		StrictList<HtmlNode> rows = trParentElem.getChildNodes();
		for (HtmlNode rowNode : rows) {
			// Children that are not rows, such as whitespace text, are skipped.
			if (rowNode.is().tr()) {
				result.add(getCellElementByIndex(columnIndex, rowNode));
			}
		}
		return result;
	}

	public static boolean checkTableContainsCellsWithSpans(@NotNull HtmlElement table) {
		assert table.is().table();
		HtmlNode result = table.findDescendant(new ModelNodeSelector<HtmlNode>() {

			@Override
			public boolean matches(@NotNull HtmlNode node) {
				// Matches any element whose colspan or rowspan is other than 1, so the search ends
				// at the first spanned cell.
				if (node.isElement() && (cellContainsSpanValue(node, "colspan") || cellContainsSpanValue(node, "rowspan"))) {
					return true;
				}
				return false;
			}

		});

		return result != null;
	}

	public static int checkTableHasSameNumberOfCellsInEachRow(@NotNull HtmlElement table) {
		// One-element arrays let the anonymous selector update the counters; -1 means no row has
		// been counted yet.
		final int[] previousRowCells = { -1 };
		final int[] currentRowCells = { -1 };
		table.findDescendant(new ModelNodeSelector<HtmlNode>() {

			@Override
			public boolean matches(@NotNull HtmlNode node) {
				if (node.isElement()) {
					if (node.is().tr()) {
						// The first two rows pass unchecked, so comparison starts at the third tr
						// with the two rows already counted; e.g. counts 3, 3, 2 pass here, and
						// the final 2 is compared only after the search.
						if (previousRowCells[0] != -1 && previousRowCells[0] != currentRowCells[0]) {
							// the last two rows differ in cell count, stop searching
							return true;
						}
						previousRowCells[0] = currentRowCells[0];
						currentRowCells[0] = 0;
					} else if (node.is().td() || node.is().th()) {
						currentRowCells[0]++;
					}
				}
				return false;
			}

		});

		// Equal last two counts return that count, e.g. 3 and 3 give 3, while 3 and 2 or an
		// earlier mismatch give -1; no row gives 0 and a single row gives its own count.
		if (previousRowCells[0] != -1 && currentRowCells[0] != -1) {
			return previousRowCells[0] == currentRowCells[0] ? currentRowCells[0] : -1;
		} else if (previousRowCells[0] == -1 && currentRowCells[0] == -1) {
			return 0;
		} else {
			return currentRowCells[0];
		}
	}

	private static boolean cellContainsSpanValue(@NotNull HtmlNode node, @NotNull String spanName) {
		String span = node.getAttribute().byName(spanName);
		// A missing or blank value and 1, ignoring surrounding whitespace, count as no span; e.g.
		// " 2 " counts as a span, " 1 " does not.
		if (!StringUtils.isEmptyTrimmed(span) && !StringUtils.areEqualTrimmed("1", span)) {
			return true;
		}
		return false;
	}

	@NotNull
	private static HtmlElement getCellElementByIndex(int columnIndex, HtmlNode rowNode) {
		// The index counts cells only, so text nodes between the cells are skipped.
		int index = columnIndex;
		for (int i = 0; i < rowNode.getChildCount(); i++) {
			HtmlNode child = rowNode.getChild(i);
			// The post-decrement tests before counting down: for columnIndex 1 the first element
			// child sees 1 and is passed over, the second sees 0 and is returned.
			if (child.isElement() && index-- == 0) {
				return child.asElement();
			}
		}
		// Reached when the row has fewer element children than columnIndex + 1.
		throw new IllegalStateException("No cell at index " + columnIndex + ".");
	}

}
