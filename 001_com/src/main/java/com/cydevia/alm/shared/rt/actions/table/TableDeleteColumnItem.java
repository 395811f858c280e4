/*
 * Menu entry that deletes the column of the selected cell. It is enabled only outside the test
 * steps table and only when the cell has a neighbour. It removes the cell at the same index from
 * every row through the GWT table DOM, then places the caret in that neighbour.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableDeleteColumnItem extends TableMenuItem {

    public TableDeleteColumnItem(@NotNull UiContext context, @NotNull TableMenuProxy proxy, @NotNull WithMenu target) {
        super(context, proxy, target, context.localization().getString("richtext.toolbar.table.delete.column.label"), null);
    }

    @Override
    boolean isEnabledFor(@NotNull HtmlRange selection) {
        if (isTestStepsTable(selection)) {
            return false;
        }
        
        HtmlElement selectedCell = getSelectedCell(selection);
        // A sibling is required, so the item is disabled for a cell with no neighbour on either
        // side.
        if (selectedCell != null && getSiblingCell(selectedCell) != null) {
            return true;
        }

        return false;
    }

    @Override
    @Nullable
    HtmlRange executeImpl(@NotNull HtmlRange selection) 
    {
        HtmlElement selectedCell = getSelectedCell(selection);
        if (selectedCell == null) {
            throw new IllegalStateException("No selected cell found.");
        }

        // The sibling is looked up before deletion, because once the selected cell leaves its row
        // its siblings can no longer be read from it.
        HtmlNode sibling = getSiblingCell(selectedCell);
        if (sibling == null) {
            return null; // softly return
        }
        
        deleteColumn(selectedCell);

        // Selects the sibling's contents, shrinks the boundaries to content and collapses to the
        // start, which leaves the caret at the beginning of the neighbouring cell.
        return HtmlRange.createForNodeContents(sibling).shrinkBoundariesToContent(true, false).collapse(true);
    }

    private void deleteColumn(@NotNull HtmlElement selectedCell) {
        HtmlElement table = getTable(selectedCell);
        final TableElement tableExt = asTable(table);
        NodeList<TableRowElement> rows = tableExt.getRows();

        if (rows != null) {

            // The column is identified by the selected cell's index within its own row.
            int index = asTableCell(selectedCell).getCellIndex();

            for (int i = 0; i < rows.getLength(); ++i) {
                TableRowElement row = rows.getItem(i);
                NodeList<TableCellElement> cells = row.getCells();

                // Rows with no cell at that index are skipped; for example, with index 2, a row of
                // two cells is left untouched.
                if (cells != null && cells.getLength() > index) {
                    TableCellElement cell = cells.getItem(index);
                    cell.removeFromParent();
                }
            }
        }
    }

    @Nullable
    private HtmlNode getSiblingCell(@NotNull HtmlElement selectedCell) {
        // retrieve cell for selecting after deleting
        HtmlNode sibling = selectedCell.getPreviousSibling();
        // The previous cell is preferred and the next one is the fallback; null means the cell has
        // no sibling at all.
        if (sibling == null) {
            sibling = selectedCell.getNextSibling();
        }
        return sibling;
    }

}
