/*
 * Finds the top-level nodes of the rich text editor's body that overlap the visible part of the
 * document, widened by 300 px above and below, using the binary search inherited from
 * VisibleRowsBinarySearch. The constructor snapshots the body, its child count and the window
 * bounds. For example, with a scroll position of 1000 and a frame height of 600, the window runs
 * from 700 to 1900. If the editor has no document, childCount stays 0, so the search has no rows
 * to visit.
 */
package com.cydevia.portal.js.editors.richtext.modulehome;

import com.google.gwt.dom.client.BodyElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;
import com.cydevia.reina.web.js.widgets.treetable.VisibleRowsBinarySearch;

import java.util.List;

public class VisibleTopLevelElementsSearch extends VisibleRowsBinarySearch<Element> {
    private BodyElement body;
    private int childCount;
    private int scrollTop;
    private int scrollBottom;

    public VisibleTopLevelElementsSearch(JSRichTextEditor editor) {
        Document document = editor.getDocument();
        if (document != null) {
            this.body = document.getBody();
            this.childCount = body.getChildCount();
            this.scrollTop = document.getScrollTop() - 300;
            this.scrollBottom = document.getScrollTop() + editor.getFrameElement().getClientHeight() + 300;
        }
    }

    public List<Element> search() {
        return search(this.scrollTop, scrollBottom);
    }

    @Override
    protected int getSize() {
        return childCount;
    }

    /**
     * Rows are indexed over all child nodes, text nodes included. A non-element index maps to the
     * nearest following element, otherwise to the nearest preceding one, and to null when the body
     * has no element at all.
     */
    @Override
    protected Element getRow(int index) {
        Node child = body.getChild(index);
        if (Element.is(child)) {
            return Element.as(child);
        }
        // the child at index is not an element: look for the nearest element after it, then before it
        while (child != null && !Element.is(child)) {
            child = child.getNextSibling();
        }
        if (child == null) {
            child = body.getChild(index);
            while (child != null && !Element.is(child)) {
                child = child.getPreviousSibling();
            }
        }
        if (Element.is(child)) {
            return Element.as(child);
        }
        return null;
    }

    @Override
    protected int getRowTop(Element row) {
        return row.getAbsoluteTop();
    }

    @Override
    protected int getRowBottom(Element row, int rowTop) {
        return rowTop + row.getOffsetHeight();
    }

    @Override
    protected boolean isVisible(Element row, int scrollTop, int scrollBottom) {
        // The bounds are inclusive, so an element that only touches an edge of the window still
        // counts as visible.
        if (row.getAbsoluteTop() <= scrollBottom && row.getAbsoluteBottom() >= scrollTop) {
            return true;
        }
        return false;
    }

    @Override
    protected Element getDOMObject(Element row) {
        return null;
    }

    @Override
    protected Element getScrollContainer() {
        return null;
    }

}
