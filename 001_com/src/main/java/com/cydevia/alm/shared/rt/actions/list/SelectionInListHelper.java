/*
 * Works out, once at construction, whether a range lies in a list and which list encloses its
 * start point. selectionInsideListItems then moves any end that sits inside that list but outside
 * an li onto the nearest li. A start end moves forward to the first following li. An end end moves
 * back to the last li before it. A collapsed input stays collapsed, and a range outside lists is
 * returned unchanged.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangeIterator;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("null")
public class SelectionInListHelper {

	private final boolean isInsideSomeList;
	private final HtmlElement parentListElement;
	@NotNull
	private final HtmlRange originalRange;

	public SelectionInListHelper(@NotNull HtmlRange originalRange) {
		this.originalRange = originalRange;

		// The parent list is found from the start point only, so adjustments are always measured
		// against the list that holds the start.
		parentListElement = ListUtils.findParentListElement(originalRange.getStart());
		isInsideSomeList = ListUtils.isInsideSomeList(originalRange);
	}

	public boolean isInsideSomeList() {
		return isInsideSomeList;
	}

	@Nullable
	public HtmlElement getParentList() {
		return parentListElement;
	}

	/**
	 * Returns null only when the start lies outside any li and the parent list yields no li at
	 * all.
	 */
	@Nullable
	public HtmlRange selectionInsideListItems() {
		if (!isInsideSomeList()) {
			return originalRange;
		}

		HtmlElement startLi = ListUtils.findParentListItemElement(originalRange.getStart());
		HtmlElement endLi = ListUtils.findParentListItemElement(originalRange.getEnd());
		// When both ends already lie within li elements, no adjustment is made.
		if (startLi != null && endLi != null) {
			return originalRange;
		}

		HtmlRangePoint startPoint = originalRange.getStart();
		HtmlRangePoint endPoint = originalRange.getEnd();

		if (startLi == null) {
			// Searches forward from the start point to the end of the parent list for the first li
			// and moves the start to its beginning.
			HtmlElement nextLi = findFirst(HtmlRange.atPoint(startPoint).endOf(parentListElement), true);

			if (nextLi == null) {
				// no slots for new selection in suitable way, find inside list
				nextLi = CellUtils.findFirstListItem(parentListElement.getChildNodes(), false);
				if (nextLi == null) {
					return null;
				}
				// With no li after the start, the result is a caret at the end of the li that
				// CellUtils finds among the list's child nodes.
				return HtmlRange.endOf(nextLi).collapsed();
			} else {
				startPoint = HtmlRangePoint.createAtStart(nextLi);
			}
		}

		// A collapsed input returns a caret at the possibly moved start and never looks at the
		// end.
		if (originalRange.isCollapsed()) {
			return HtmlRange.atPoint(startPoint).collapsed();
		}

		if (endLi == null) {

			// Searches backward from the end point to the list start; if no li precedes it, the
			// end collapses onto startPoint.
			HtmlElement previousLi = findFirst(HtmlRange.startOf(parentListElement).atPoint(endPoint), false);
			endPoint = previousLi == null ? startPoint : HtmlRangePoint.createAtEnd(previousLi);
		}

		return HtmlRange.atPoint(startPoint).atPoint(endPoint);
	}

	@Nullable
	private HtmlElement findFirst(@NotNull HtmlRange range, boolean forwardDirection) {
		HtmlRangeIterator iterator = new HtmlRangeIterator(range, forwardDirection);
		while (iterator.hasNext()) {
			HtmlNode item = iterator.next();
			if (item.is().li()) {
				return item.asElement();
			}
		}
		return null;
	}
}
