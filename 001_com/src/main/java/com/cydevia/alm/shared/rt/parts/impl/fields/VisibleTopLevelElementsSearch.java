/*
 * Finds the direct children of a body element whose on-screen area overlaps a scroll window, using
 * the generic visible-rows search with element children as rows. The constructor widens the window
 * by a margin on both sides. Row lookups skip non-element children by moving to the nearest
 * element. Positions come from each element's absolute top and offset height.
 */
package com.cydevia.alm.shared.rt.parts.impl.fields;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.reina.web.js.widgets.treetable.VisibleRowsBinarySearch;

import java.util.List;

public class VisibleTopLevelElementsSearch extends VisibleRowsBinarySearch<ClientHtmlElement> {

	private final ClientHtmlElement body;
	private final int scrollTop;
	private final int scrollBottom;

	/**
	 * The window is widened by ensureVisible on both ends. For example, scrollTop 100,
	 * containerHeight 500 and ensureVisible 50 give the bounds 50 and 650.
	 */
	public VisibleTopLevelElementsSearch(ClientHtmlElement body, int scrollTop, int containerHeight, int ensureVisible) {
		this.body = body;
		this.scrollTop = scrollTop - ensureVisible;
		this.scrollBottom = scrollTop + containerHeight + ensureVisible;
	}

	/**
	 * Passes the widened bounds to the inherited search.
	 */
	public List<ClientHtmlElement> search() {
		return super.search(scrollTop, scrollBottom);
	}

	@Override
	protected int getSize() {
		// Counts every child node, including non-elements, so getRow must be able to map an index
		// that points at text to a nearby element.
		return body.getChildCount();
	}

	@Override
	protected ClientHtmlElement getRow(int index) {
		// First scans forward from the index for an element. Only when none follows does it scan
		// backward. The result is null only when the body has no element children.
		for (int i = index; i < body.getChildCount(); ++i) {
			HtmlNode child = body.getChild(i);
			if (child.isElement()) {
				return (ClientHtmlElement) child;
			}
		}

		for (int i = index - 1; i >= 0; --i) {
			HtmlNode child = body.getChild(i);
			if (child.isElement()) {
				return (ClientHtmlElement) child;
			}
		}
		return null;
	}

	@Override
	protected int getRowTop(ClientHtmlElement row) {
		// A null row yields -1 rather than a position.
		return row != null ? row.getElement().getAbsoluteTop() : -1;
	}

	@Override
	protected int getRowBottom(ClientHtmlElement row, int top) {
		return row != null ? top + row.getElement().getOffsetHeight() : -1;
	}

	@Override
	protected boolean isVisible(ClientHtmlElement row, int low, int high) {
		// A row overlaps when its top is at or above high and its bottom is at or below low, both
		// bounds inclusive. For example, a row spanning 40 to 60 overlaps the window 50 to 650.
		return row != null && row.getElement().getAbsoluteTop() <= high && row.getElement().getAbsoluteBottom() >= low;
	}

	@Override
	protected Element getDOMObject(ClientHtmlElement row) {
		return null;
	}

	@Override
	protected Element getScrollContainer() {
		return null;
	}
}
