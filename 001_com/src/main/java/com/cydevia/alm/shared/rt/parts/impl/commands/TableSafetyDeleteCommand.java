/*
 * Deletes a range while respecting table structure, then scrolls to and selects whatever range is
 * left. The deletion itself is in the nested Simple, which implements RteCommand and can run
 * without a transaction. The outer command adds change registration, scrolling and setting the
 * selection.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.rte.RteCommand;

import org.jetbrains.annotations.NotNull;

public class TableSafetyDeleteCommand implements CommonCommand {

    @NotNull private final EditablePart part;
    /**
     * The range is stored at construction time and passed unchanged to Simple at execution.
     */
    @NotNull private HtmlRange rangeForDelete;

    public TableSafetyDeleteCommand(@NotNull EditablePart part, @NotNull HtmlRange rangeForDelete) {
        super();
        this.part = part;
        this.rangeForDelete = rangeForDelete;
    }

    @Override
    public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
        transaction.partForChange(part);
        return true;
    }

    @Override
    public void execute(@NotNull CommonCommandTransaction transaction) {
        CommonEventContextWithParts eventContext = transaction.getEventContext();
        // The deletion is delegated to Simple, so the outer command and a standalone Simple delete
        // in exactly the same way.
        Simple simple = new TableSafetyDeleteCommand.Simple(rangeForDelete);

        HtmlRange newRange = simple.execute();

        // Scrolling targets the container of the new range's start.
        HtmlNode scrollElement = newRange.getStart().getContainer();
        // When that container is not an element (for example a text node), its parent is scrolled
        // to instead, because scrollToElement takes an element.
        eventContext.scrollToElement(scrollElement.isElement() ? scrollElement.asElement() : scrollElement.getParent(), false);
        eventContext.setHtmlRange(newRange);
    }

    /**
     * Returns the range that CellUtils.deleteWithRespectToTable leaves after the deletion.
     */
    public static class Simple implements RteCommand {

        @NotNull private HtmlRange rangeForDelete;

        public Simple(@NotNull HtmlRange rangeForDelete) {
            super();
            this.rangeForDelete = rangeForDelete;
        }

        @Override
        @NotNull
        public HtmlRange execute() {
            return CellUtils.deleteWithRespectToTable(rangeForDelete);
        }

    }
}
