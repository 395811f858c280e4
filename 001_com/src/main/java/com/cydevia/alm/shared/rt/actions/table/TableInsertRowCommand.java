/*
 * Inserts a copy of a table row above or below it, empties the copy and returns a collapsed range
 * in the copy's first cell. The row is deep-cloned so its cells and their attributes match, and
 * the clone is placed next to the original. Each cloned cell's content is then replaced with a
 * zero-width space. Subclasses supply getElement, which turns a DOM cell back into an HtmlElement
 * for the range.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableRowElement;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.impl.HtmlChildNodesImpl;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TableInsertRowCommand {

    @Nullable
    public HtmlRange execute(@NotNull HtmlElement selectedRow, boolean above) {
        return executeImpl(selectedRow, above);
    }

    @Nullable
    private HtmlRange executeImpl(@NotNull HtmlElement selectedRow, boolean above) {
        TableRowElement row = asTableRow(selectedRow);
        TableRowElement clone = (TableRowElement)row.cloneNode(true);
        // The clone is inserted before it is emptied; clearing touches only the clone, so the
        // selected row keeps its content.
        insertClonedRow(row, clone, (Element)row.getParentNode(), above);
        TableCellElement firstCell = removeCellsContent(clone);
        // A cloned row with no cells gives null here, and then neither the table reset nor a range
        // happens.
        if (firstCell != null) {
            HtmlElement table = getTable(selectedRow);
            ((HtmlChildNodesImpl)table.getChildNodes()).resetAfterOutsideModification();
            HtmlElement firstCellElement = getElement(firstCell);
            return HtmlRange.createForNodeContents(firstCellElement)
                    .shrinkBoundariesToContent(true, false).collapse(true);
        }
        return null;
    }

    private void insertClonedRow(@NotNull TableRowElement row, @NotNull TableRowElement clone, @NotNull Element parentNode, boolean above) {
        if (above) {
            parentNode.insertBefore(clone, row);
        } else {
            Node nextSibling = row.getNextSibling();
            if (nextSibling != null) {
                parentNode.insertBefore(clone, nextSibling);
            } else {
                parentNode.appendChild(clone);
            }
        }
    }

    @Nullable
    private TableCellElement removeCellsContent(@NotNull TableRowElement clone) {
        // Every cloned cell is overwritten, and firstCell ends up as the cell at index 0.
        NodeList<TableCellElement> cells = clone.getCells();
        TableCellElement firstCell = null;
        for (int i = 0; i < cells.getLength(); i++) {
            TableCellElement cell = cells.getItem(i);
            cell.setInnerHTML("\u200B");
            if (firstCell == null) {
                firstCell = cell;
            }
        }
        return firstCell;
    }

    @NotNull
    private TableRowElement asTableRow(@NotNull HtmlElement element) {
        // Throws IllegalStateException for anything but a tr, and the cast expects a
        // ClientHtmlElement.
        if (element.is().tr()) {
            return (TableRowElement) ((ClientHtmlElement) element).getElement();
        } else {
            throw new IllegalStateException("element is not a table row, but: " + element.getTagName());
        }
    }

    @NotNull
    private HtmlElement getTable(@NotNull HtmlElement selectedRow) {
        // The selected row must have a table ancestor.
        return (HtmlElement) ObjectUtils.notNull(selectedRow.findAncestor(new HtmlNodeSelectorTag(HtmlTag.table)));
    }

    @NotNull
    public abstract HtmlElement getElement(@NotNull Element row);

}
