/*
 * Moves a table row up or down one step, or to the first or last row, by passing the table's row
 * list to TableMoveColumnItem.move, so row contents are rotated and the row elements stay in
 * place. Enablement adds a rule for the test-steps table that stops upward moves from reaching its
 * first row. After the move the caret goes to the start of the row that was selected.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.impl.HtmlChildNodesImpl;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableMoveRowItem extends TableMenuItem {
    /**
     * direction is kept alongside the flags because the test-steps rule treats START differently
     * from BACKWARD, which above alone cannot tell apart.
     */
    private final boolean above;
    private final boolean startOrEnd;
    private final MoveDirection direction;

    public TableMoveRowItem(@NotNull UiContext context, @NotNull TableMenuProxy proxy, @NotNull WithMenu target,
                    @NotNull MoveDirection direction) {
        super(context, proxy, target, getLabel(context, direction), null);
        this.direction = direction;
        this.above = direction == MoveDirection.START || direction == MoveDirection.BACKWARD;
        this.startOrEnd = direction == MoveDirection.START || direction == MoveDirection.END;
    }

    @NotNull
    private static String getLabel(@NotNull UiContext context, @NotNull MoveDirection direction) {
        switch (direction) {
            case START:
                return context.localization().getString("richtext.toolbar.table.move.rowToStart.label");
            case BACKWARD:
                return context.localization().getString("richtext.toolbar.table.move.rowAbove.label");
            case FORWARD:
                return context.localization().getString("richtext.toolbar.table.move.rowBelow.label");
            case END:
                return context.localization().getString("richtext.toolbar.table.move.rowToEnd.label");
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    boolean isEnabledFor(@NotNull HtmlRange selection) {
        HtmlElement selectedRow = getSelectedRow(selection);
        if (selectedRow == null) {
            return false;
        }
        // In a test-steps table START is refused, and BACKWARD is refused when the row above has
        // no previous sibling, which makes it the first row; elsewhere an upward move only needs a
        // previous sibling.
        if (above) {
            HtmlNode rowAbove = selectedRow.getPreviousSibling();
            if (isTestStepsTable(selection)) {
                if (direction == MoveDirection.START) {
                    return false;
                } else {
                    if (rowAbove != null) {
                        if (rowAbove.getPreviousSibling() == null) {
                            return false;
                        }
                    }
                }
            }
            if (rowAbove != null) {
                return true;
            }
        } else {
            if (selectedRow.getNextSibling() != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Nullable
    HtmlRange executeImpl(@NotNull HtmlRange selection) {
        HtmlElement selectedRow = getSelectedRow(selection);
        if (selectedRow == null) {
            throw new IllegalStateException("No selected row found.");
        }
        TableElement table = asTable(getTable(selectedRow));

        if (table.getRows() == null || table.getRows().getLength() == 0) {
            return null;
        } else {
            // getRowIndex counts rows across the whole table, the same numbering that
            // table.getRows() uses below.
            int index = asTableRow(selectedRow).getRowIndex();

            NodeList<TableRowElement> rows = table.getRows();

            // the first row cannot be moved up and the last row cannot be moved down
            if ((above && index == 0) || (!above && index == rows.getLength() - 1)) {
                return null;
            }

            // move
            move(index, rows);

            ((HtmlChildNodesImpl) selectedRow.getChildNodes()).resetAfterOutsideModification();
            return HtmlRange.createForNodeContents(selectedRow).shrinkBoundariesToContent(true, false).collapse(true);
        }
    }

    /**
     * toIndex is computed only to choose the accessor, because TableMoveColumnItem.move works out
     * its own range. START from row 3 gives toIndex 0, and FORWARD from row 0 has index 0, so both
     * use the cells accessor; FORWARD from row 2 of five gives toIndex 3 and, outside IE, uses the
     * HTML accessor.
     */
    private void move(int index, @NotNull NodeList<TableRowElement> rows) {
        int toIndex;
        if (startOrEnd) {
            toIndex = above ? 0 : rows.getLength() - 1;
        } else {
            toIndex = above ? index - 1 : index + 1;
        }
        if (context.browserType().isIE() || index == 0 || toIndex == 0) {
            // cells accessor is used for IE and whenever the first row is involved
            TableMoveColumnItem.move(rows, index, above, startOrEnd, new TableElementCellsAccessor());
        } else {
            TableMoveColumnItem.move(rows, index, above, startOrEnd, new TableElementHtmlAccessor());
        }
    }
}
