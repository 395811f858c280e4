/*
 * Static helpers that classify nodes as cells or cell containers, find the enclosing cell, table
 * or list item, and delete a range without merging table cells. The selectors wrap the
 * classification tests so they can be used in tree searches such as findAncestor.
 * deleteWithRespectToTable trims only the selected part of the first and last cells and empties
 * the cells in between. Each cell left without children is refilled with a no-break space.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangeIterator;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.actions.list.ListUtils;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CellUtils {
	
	/**
	 * The three selectors only delegate to the static tests below, and each one is stateless and
	 * shared.
	 */
	public static final ModelNodeSelector<HtmlNode> CELL_SELECTOR = new ModelNodeSelector<HtmlNode>() {
		@Override
		public boolean matches(@NotNull HtmlNode node) {
			return isCellElement(node);
		}
	};

	public static final ModelNodeSelector<HtmlNode> CELL_CONTAINER_SELECTOR = new ModelNodeSelector<HtmlNode>() {
		@Override
		public boolean matches(@NotNull HtmlNode node) {
			return isCellContainerElement(node);
		}
	};

	public static final ModelNodeSelector<HtmlNode> CELL_OR_CELL_CONTAINER_SELECTOR = new ModelNodeSelector<HtmlNode>() {
		@Override
		public boolean matches(@NotNull HtmlNode node) {
			return isCellElement(node) || isCellContainerElement(node);
		}
	};
	
	/**
	 * True for table structure other than cells: table, thead, tbody, tfoot and tr.
	 */
	public static boolean isTableNotCellElement(@NotNull HtmlNode node) {
		return node.is().table() || node.is().thead() || node.is().tbody() || node.is().tfoot() || node.is().tr();
	}
	
	public static boolean isCellElement(@NotNull HtmlNode node) {
		return node.is().li() || isTableCellElement(node);
	}
	
	public static boolean isCellContainerElement(@NotNull HtmlNode node) {
		return node.is().xl() || node.is().table();
	}
	
	public static boolean isTableCellElement(@NotNull HtmlNode node) {
		return node.is().td() || node.is().th();
	}
	
	@Nullable
	public static HtmlNode findFirstTableCellElement(@NotNull HtmlRange range, boolean forward) {
		HtmlRangeIterator iter = new HtmlRangeIterator(range, forward);
		while (iter.hasNext()) {
			HtmlNode node = iter.next();
			if (isTableCellElement(node)) {
				return node;
			}
		}
		return null;
	}
	
	@NotNull
	public static StrictList<HtmlNode> findCellContainers(@NotNull HtmlElement element, @NotNull ModelNodeSelector<HtmlNode> selector) {
		StrictList<HtmlNode> nodes = new StrictListImpl<HtmlNode>();
		for (HtmlNode childNode : element.getChildNodes()) {
			findCellContainers(nodes, childNode, selector);
		}
		return nodes;
	}

	/**
	 * Depth-first. A non-element node that does not match is skipped.
	 */
	private static void findCellContainers(@NotNull StrictList<HtmlNode> nodes, @NotNull HtmlNode node, @NotNull ModelNodeSelector<HtmlNode> selector) {
		if (selector.matches(node)) {
			nodes.add(node);
		} else if(node.isElement()) {
			for (HtmlNode childNode : node.asElement().getChildNodes()) {
				findCellContainers(nodes, childNode, selector);
			}
		}
	}

	@NotNull
	public static HtmlRange deleteWithRespectToTable(@NotNull HtmlRange selectionRange) {
		HtmlNode start = selectionRange.getStart().getContainer();
		HtmlNode end = selectionRange.getEnd().getContainer();
		HtmlNode startCell = start.findAncestor(HtmlUtils.TABLE_CELL_SELECTOR);
		HtmlNode endCell = end.findAncestor(HtmlUtils.TABLE_CELL_SELECTOR);
		if (startCell == null || endCell == null) {
			// selection does not start and end inside table cells
			return selectionRange.execute().deleteContents();
		}

		// The default result is a caret at the start of the first cell. It is replaced by the
		// delete result when the selection really intersects that cell.
		HtmlRange result = HtmlRange.startOf(startCell).collapsed();
		// Gathers the cells spanned from just before the start cell to just after the end cell,
		// including both of them.
		StrictList<HtmlNode> crossingCells = HtmlUtils.getAllLeafs(HtmlRange.before(startCell).after(endCell), HtmlUtils.TABLE_CELL_SELECTOR);
		for (HtmlNode cell : crossingCells) {
			if (cell.isElement()) {
				if (cell == startCell || cell == endCell) {
					// Only the selected part of a start or end cell is deleted, so no cell is
					// removed or merged with another.
					HtmlRange crossingRange = selectionRange.intersect(HtmlRange.createForNodeContents(cell));
					if (crossingRange != null) {
						HtmlRange deleteResult = crossingRange.execute().deleteContents();
						if (cell == startCell) result = deleteResult;
						// The no-break space keeps an emptied end cell from having no child nodes.
						if (!cell.hasChildNodes()) {
							cell.asElement().appendChild(cell.createNewTextNode("\u00a0"));
						}
					}
				} else {
					// all middle cells to be cleaned completely
					cell.asElement().getChildNodes().clear();
					cell.asElement().appendChild(cell.createNewTextNode("\u00a0"));
				}
			}
		}
		return result;
	}

	@Nullable
	public static HtmlNode findParentTable(@NotNull HtmlRange range) {
		// Returns null when the range's common ancestor has no table above it.
		return range.analyze().getCommonAncestorContainer().findAncestor(HtmlUtils.TABLE_SELECTOR);
	}

	@NotNull
	public static HtmlElement findParentCell(@NotNull final HtmlElement container, @NotNull HtmlNode element) {
		HtmlNode cell = element.findAncestor(new ModelNodeSelector<HtmlNode>() {
			@Override
			public boolean matches(@NotNull HtmlNode modelNode) {
				return modelNode == container || CellUtils.isCellElement(modelNode);
			}
		});
		return cell == null ? container : cell.asElement();
	}

	@Nullable
	public static HtmlNode findParentCell(@NotNull HtmlNode element) {
		return element.findAncestor(new ModelNodeSelector<HtmlNode>() {
			@Override
			public boolean matches(@NotNull HtmlNode modelNode) {
				return CellUtils.isCellElement(modelNode);
			}
		});
	}

	public static @Nullable HtmlElement findFirstListItem(@NotNull StrictList<? extends HtmlNode> nodes, boolean forward) {
		// Scans forward from index 0 or backward from the last index. The first li wins, but the
		// first list container met ends the scan with a search inside it, even if that search
		// returns null. Example: for [text, ul[li1, li2], li3], forward gives li1 and backward
		// gives li3.
		for (int i = forward ? 0 : nodes.size() - 1; forward ? i < nodes.size() : i >= 0; i += forward ? +1 : -1) {
			HtmlNode node = nodes.get(i);
			if (node.is().li()) {
				return node.asElement();
			} else if (node.is().xl()) {
				HtmlElement listContainer = node.asElement();
				return findFirstListItem(listContainer.getChildNodes(), forward);
			}
		}
		return null;
	}

	public static boolean isFirstListItem(@NotNull HtmlElement listItem, boolean forward) {
		// Compares by identity with the item at the chosen end of its parent list, so
		// forward=false checks for the last item.
		HtmlElement listContainer = ObjectUtils.notNull(ListUtils.findParentListElement(listItem));
		return findFirstListItem(listContainer.getChildNodes(), forward) == listItem;
	}

	public static @Nullable HtmlElement findNextListItem(@NotNull HtmlElement scopeElement, @NotNull HtmlElement referenceListItem, boolean forward) {
		HtmlRange range;
		// The range excludes the reference item itself. It runs from just after it to the end of
		// scope, or from the start of scope to just before it. It is iterated in the same
		// direction, so the first li met is the nearest one that way.
		if (forward) {
			range = new HtmlRange(HtmlRangePoint.createAfter(referenceListItem), HtmlRangePoint.createAtEnd(scopeElement));
		} else {
			range = new HtmlRange(HtmlRangePoint.createAtStart(scopeElement), HtmlRangePoint.createBefore(referenceListItem));
		}
		HtmlRangeIterator iter = new HtmlRangeIterator(range, forward);
		while (iter.hasNext()) {
			HtmlNode node =  iter.next();
			if (node.is().li()) return node.asElement();
		}
		return null;
	}
}
