/*
 * Appends an empty row to the table that holds the cursor and moves the cursor into its first
 * cell. The command marks its part for change, runs Simple, resets the part and sets the returned
 * range as the selection. Simple finds the row around the start of the selection and
 * shallow-clones the row and each of its child nodes. It puts one zero-width space in every cloned
 * cell and appends the new row to the old row's parent, so the new row always goes at the end of
 * that parent rather than directly after the current row.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;

public class InsertNewRowInTableCommand implements CommonCommand {
    @NotNull
    private final HtmlRange selectedRange;
    @NotNull
    private final EditablePart part;

    public InsertNewRowInTableCommand(@NotNull final HtmlRange selectedRange, @NotNull final EditablePart part) {
        this.selectedRange = selectedRange;
        this.part = part;
    }


    @Override
    public boolean prepare(@NotNull final CommonPrepareCommandTransaction transaction) {
        transaction.partForChange(part);
        return true;
    }

    @Override
    public void execute(@NotNull final CommonCommandTransaction transaction) {
        final HtmlRange newRange = executeImpl();
        part.reset();
        transaction.getEventContext().setHtmlRange(newRange);
    }

    @NotNull
    private HtmlRange executeImpl() {
        return new Simple(selectedRange).execute();
    }

    public static class Simple implements RteCommand {
        @NotNull
        private final HtmlRange selectedRange;

        public Simple(@NotNull final HtmlRange selectedRange) {
            this.selectedRange = selectedRange;
        }

        @Override
        @NotNull
        public HtmlRange execute() {
            final HtmlNode container = selectedRange.getStart().getContainer();

            // When the start point is not inside a row, nothing changes and the original range is
            // returned.
            final HtmlNode row = container.findAncestor(HtmlUtils.TABLE_ROW_SELECTOR);
            if (row != null) {
                // cloneNode(false) copies the element without its children, so the new row and
                // cells start empty.
                final HtmlElement newRow = (HtmlElement) row.cloneNode(false);
                HtmlElement firstCell = null;
                // For example, a row with three cells yields three cloned cells, each holding one
                // zero-width space, and firstCell points at the first of them.
                for (final HtmlNode cell : row.asElement().getChildNodes()) {
                    final HtmlElement newCell = (HtmlElement) cell.cloneNode(false);
                    // This text node is the one later passed to fixCursorPosition, so the cursor
                    // can be placed inside the first new cell.
                    newCell.appendChild(newCell.createNewTextNode("\u200b"));
                    newRow.appendChild(newCell);
                    if (firstCell == null) {
                        firstCell = newCell;
                    }
                }
                final HtmlElement tBody = row.getParent();
                // If the row has no parent, the new row stays detached, but the cursor range below
                // is still built from its first cell.
                if (tBody != null) {
                    tBody.appendChild(newRow);
                }
                if (firstCell != null) {
                    final HtmlNode firstCellContent = firstCell.getFirstChild();
                    if (firstCellContent != null) {
                        return HtmlUtils.fixCursorPosition(firstCellContent, false).toRange();
                    }
                }
            }

            // Also reached for a row with no child nodes, because firstCell then stays null.
            return selectedRange;
        }

    }

}
