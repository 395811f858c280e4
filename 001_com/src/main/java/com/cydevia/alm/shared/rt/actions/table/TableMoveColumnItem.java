/*
 * Moves a table column one step left or right, or to the first or last position, by exchanging
 * cell contents in every row instead of moving cell elements. The static move does the work for
 * one row through a TableElementContentAccessor, and TableMoveRowItem reuses it over a table's
 * rows. Afterwards the caret is placed at the start of the cell that was selected.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.impl.HtmlChildNodesImpl;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableMoveColumnItem extends TableMenuItem {
    private final boolean left;
    private final boolean startOrEnd;

    /**
     * left covers START and BACKWARD and startOrEnd covers START and END, so FORWARD is the only
     * direction with both set to false.
     */
    public TableMoveColumnItem(@NotNull UiContext context, @NotNull TableMenuProxy proxy, @NotNull WithMenu target,
                    @NotNull MoveDirection direction) {
        super(context, proxy, target, getLabel(context, direction), null);
        this.left = direction == MoveDirection.START || direction == MoveDirection.BACKWARD;
        this.startOrEnd = direction == MoveDirection.START || direction == MoveDirection.END;
    }

    @NotNull
    private static String getLabel(@NotNull UiContext context, @NotNull MoveDirection direction) {
        switch (direction) {
            case START:
                return context.localization().getString("richtext.toolbar.table.move.columnToStart.label");
            case BACKWARD:
                return context.localization().getString("richtext.toolbar.table.move.columnToLeft.label");
            case FORWARD:
                return context.localization().getString("richtext.toolbar.table.move.columnToRight.label");
            case END:
                return context.localization().getString("richtext.toolbar.table.move.columnToEnd.label");
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    boolean isEnabledFor(@NotNull HtmlRange selection) {
        if (isTestStepsTable(selection)) {
            return false;
        }
        HtmlElement selectedCell = getSelectedCell(selection);
        if (selectedCell == null) {
            return false;
        }
        if (left) {
            if (selectedCell.getPreviousSibling() != null) {
                return true;
            }
        } else {
            if (selectedCell.getNextSibling() != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Nullable
    HtmlRange executeImpl(@NotNull HtmlRange selection) {
        HtmlElement selectedCell = getSelectedCell(selection);
        if (selectedCell == null) {
            throw new IllegalStateException("No selected cell found.");
        }
        TableElement table = asTable(getTable(selectedCell));

        if (table.getRows() == null || table.getRows().getLength() == 0) {
            return null;
        } else {
            // The column is the selected cell's index in its own row, and every row is then
            // changed at that same index.
            int index = asTableCell(selectedCell).getCellIndex();

            // the leftmost column cannot be moved further left
            if (left && index == 0) {
                return null;
            }

            // move
            for (int i = 0; i < table.getRows().getLength(); i++) {
                TableRowElement tr = table.getRows().getItem(i);
                NodeList<TableCellElement> cells = tr.getCells();
                move(cells, index, left, startOrEnd, new TableElementHtmlAccessor());
            }

            ((HtmlChildNodesImpl) selectedCell.getChildNodes()).resetAfterOutsideModification();
            // The selected cell's children were replaced through the GWT DOM, so its child-node
            // list is reset before a range is built on it; the caret stays at the original
            // position, which now holds the content moved into it.
            return HtmlRange.createForNodeContents(selectedCell).shrinkBoundariesToContent(true, false).collapse(true);
        }
    }

    /**
     * Rotates the contents of cells fromIndex..toIndex by one place. Moving left from index 3
     * takes cells 2..3 and swaps them; moving to START takes 0..3, shifts c0, c1 and c2 right and
     * puts c3 in cell 0. Moving right from index 1 in a five-cell row takes 1..2, or 1..4 for END,
     * where c2, c3 and c4 shift left and c1 goes to cell 4. A left move that is not to the start
     * needs index >= 1, because index 0 would give fromIndex -1.
     */
    protected static void move(@NotNull NodeList<? extends Element> cells, int index, boolean left, boolean startOrEnd,
                    @NotNull TableElementContentAccessor accessor) {
        // A row that has no cell at the index, a shorter one, is left as it is.
        if (index >= cells.getLength()) {
            return;
        }
        // determine cell indexes which should be considered in this operation
        int fromIndex;
        int toIndex;
        if (left) {
            fromIndex = startOrEnd ? 0 : index - 1;
            toIndex = index;
        } else {
            fromIndex = index;
            toIndex = startOrEnd ? cells.getLength() - 1 : Math.min(index + 1, cells.getLength() - 1);
            if (fromIndex == toIndex) {
                // nothing to do
                return;
            }
        }
        // store cells content
        int length = toIndex - fromIndex + 1;
        Object[] content = new Object[length];
        for (int i = 0; i < length; i++) {
            content[i] = accessor.getContent((Element) cells.getItem(fromIndex + i));
        }
        // syncronize cells content
        for (int i = 0; i < length - 1; i++) {
            if (left) {
                accessor.setContent((Element) cells.getItem(fromIndex + i + 1), content[i]);
            } else {
                accessor.setContent((Element) cells.getItem(fromIndex + i), content[i + 1]);
            }
        }
        // set last column with overriten cell's content
        if (left) {
            accessor.setContent((Element) cells.getItem(fromIndex), content[length - 1]);
        } else {
            accessor.setContent((Element) cells.getItem(toIndex), content[0]);
        }
    }
}
