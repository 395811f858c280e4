/*
 * Classifies the layout around a selection as a list, table cell, table, paragraph or div, and
 * keeps the element it finds. Each is* query searches from the range, stores what it finds in its
 * own field, and reports whether something was found. The matching getter returns that stored
 * field. A getter is therefore meaningful only after its query has run and returned true, and the
 * value stays until that query runs again.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.list.ListUtils;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.Nullable;

public class DleLayoutFormattingOracle {

    protected final HtmlRange range;
    private HtmlElement tableCellContainer;
    private HtmlElement list;
    private HtmlNode table;
    private HtmlNode paragraph;
    private HtmlNode div;

    public DleLayoutFormattingOracle(@Nullable HtmlRange range) {
        // The range is shrunk to its content once, here, and every query works on that shrunk
        // range. A null range makes every query return false.
        this.range = range != null ? range.shrinkBoundariesToContent(true, false) : null;
    }
    
    public boolean isListCase() {
        // The lookup is assigned inside the condition. With a null range no search runs, and the
        // field keeps whatever an earlier call stored.
        if (range != null && (list = ListUtils.findCommonParentList(range)) != null) {
            return true;
        }
        return false;
    }

    public boolean isTableCellCase() {
        if (range != null && (tableCellContainer = ListUtils.findParentTableCellElement(range)) != null) {
            return true;
        }
        return false;
    }

    public boolean isTableCase() {
        if (range != null && (table = CellUtils.findParentTable(range)) != null) {
            return true;
        }
        return false;
    }

    public boolean isParagraph() {
        // The paragraph and div checks start at the common ancestor container of the analyzed
        // range and search upward with a selector.
        if (range != null && (paragraph = range.analyze().getCommonAncestorContainer().findAncestor(HtmlUtils.PARAGRAPH_SELECTOR)) != null) {
            return true;
        }
        return false;
    }

    public boolean isDiv() {
        if (range != null && (div = range.analyze().getCommonAncestorContainer().findAncestor(HtmlUtils.DIV_SELECTOR)) != null) {
            return true;
        }
        return false;
    }

    public HtmlElement getTableCell() {
        // Null if isTableCellCase has not run, or if its last search found nothing.
        return tableCellContainer;
    }

    public HtmlElement getList() {
        return list;
    }

    public HtmlElement getTable() {
        // Calls asElement on the stored node, so isTableCase must have returned true first. The
        // same holds for getParagraph and getDiv.
        return table.asElement();
    }

    public HtmlElement getParagraph() {
        return paragraph.asElement();
    }

    public HtmlElement getDiv() {
        return div.asElement();
    }

    public HtmlRange getRange() {
        return range;
    }
}
