/*
 * Menu item that inserts a table column to the left or right of the selected cell. It is enabled
 * only when a cell is selected outside a test-steps table. When run, it reads that cell's index
 * and clones the cell at the same index in every row as an empty cell beside the original. After
 * all rows are changed, it resets the table's child-node wrapper and returns a collapsed range
 * inside the first new cell of the first row.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableRowElement;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.impl.HtmlChildNodesImpl;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableInsertColumnItem extends TableMenuItem {

    /**
     * True inserts before the cell at the selected index and false after it; the flag also picks
     * the label and the position used to find the first new cell.
     */
    private final boolean toTheLeft;

    public TableInsertColumnItem(@NotNull UiContext ui, @NotNull TableMenuProxy proxy,
                                 @NotNull WithMenu parent, boolean toTheLeft) {
        super(ui, proxy, parent, toTheLeft ?
                ui.localization().getString("richtext.toolbar.table.insert.columnLeft.label") :
                ui.localization().getString("richtext.toolbar.table.insert.columnRight.label"), null);
        this.toTheLeft = toTheLeft;
    }

    @Override
    boolean isEnabledFor(@NotNull HtmlRange selection) {
        if (isTestStepsTable(selection)) return false;
        HtmlElement selectedCell = getSelectedCell(selection);
        if (selectedCell != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    @Nullable
    HtmlRange executeImpl(@NotNull HtmlRange selection) {
        HtmlElement selectedCell = getSelectedCell(selection);
        if (selectedCell == null) {
            throw new IllegalStateException("No selected cell found.");
        }

        HtmlElement table = getTable(selectedCell);
        NodeList<TableRowElement> rows = asTable(table).getRows();
        if (rows != null) {
            // The index comes from the selected cell's own row and is reused for every row;
            // executeOnRow skips rows that have no cell at that index.
            int index = asTableCell(selectedCell).getCellIndex();
            for (int i = 0; i < rows.getLength(); i++) {
                executeOnRow(rows.getItem(i), index);
            }
            TableCellElement firstCell = getFirstInsertedCell(rows, index);
            ((HtmlChildNodesImpl)table.getChildNodes()).resetAfterOutsideModification();
            if (firstCell != null) {
                return HtmlRange.createForNodeContents(proxy.getElement(firstCell))
                        .shrinkBoundariesToContent(true, false).collapse(true);
            } else {
                return null;
            }
        }
        return null;
    }

    private void executeOnRow(@NotNull TableRowElement row, int index) {
        TableCellElement cell = getCell(row, index);
        if (cell != null) {
            // A shallow clone keeps the cell's tag and attributes but none of its children; the
            // zero-width space then gives it content with no visible text.
            Element clone = (Element)cell.cloneNode(false);
            clone.setInnerHTML("\u200B");
            insertClonedCell(cell, clone, (Element)cell.getParentNode());
        }
    }

    @Nullable
    protected TableCellElement getCell(@NotNull TableRowElement row, int index) {
        NodeList<TableCellElement> cells = row.getCells();
        // Returns null when the row has index or fewer cells; for example, index 3 on a row of
        // three cells.
        if (cells != null && cells.getLength() > index) {
            return cells.getItem(index);
        } else {
            return null;
        }
    }

    private void insertClonedCell(@NotNull TableCellElement cell, @NotNull Element clone, @NotNull Element parentNode) {
        if (toTheLeft) {
            parentNode.insertBefore(clone, cell);
        } else {
            Node nextSibling = cell.getNextSibling();
            if (nextSibling != null) {
                parentNode.insertBefore(clone, nextSibling);
            } else {
                parentNode.appendChild(clone);
            }
        }
    }

    @Nullable
    private TableCellElement getFirstInsertedCell(@NotNull NodeList<TableRowElement> rows, int index) {
        TableCellElement firstCell = null;
        if (rows.getLength() > 0) {
            TableRowElement row = rows.getItem(0);
            // With index 2, a left insert puts the new cell at position 2 and a right insert at
            // position 3, so that position is read in row 0.
            firstCell = getCell(row, toTheLeft ? index : index + 1);
        }
        return firstCell;
    }

}
