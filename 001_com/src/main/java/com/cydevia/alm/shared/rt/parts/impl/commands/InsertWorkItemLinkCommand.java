/*
 * Inserts a work item link at the cursor or selection in two phases. prepare accepts only a
 * selection inside one editable part: it marks that part for change, stores the range and returns
 * true. Any other selection returns false. execute runs the rich text link insert on the stored
 * range and then moves the selection to the range that the insert returns.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextWorkItemLink;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InsertWorkItemLinkCommand implements CommonCommand {

    @NotNull
    private final JSWorkItem workItem;

    private final String display;

    /**
     * Set by prepare and read by execute, so execute depends on a prepare that returned true.
     */
    private HtmlRange range;

    public InsertWorkItemLinkCommand(@NotNull JSWorkItem workItem, @Nullable String display) {
        this.workItem = workItem;
        this.display = display;
    }

    @Override
    public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
        CommonSelectionWithParts selection = transaction.getEventContext().getSelection();

        if (selection instanceof SelectionInsideEditablePart) {
            SelectionInsideEditablePart selectionInEditablePart = ((SelectionInsideEditablePart) selection);
            transaction.partForChange(selectionInEditablePart.getPart());
            this.range = selectionInEditablePart.getRange();
            return true;
        }
        return false;
    }

    @Override
    public void execute(@NotNull CommonCommandTransaction transaction) {
        HtmlRange newRange = new RichTextWorkItemLink.InsertCommand(workItem, display, range, transaction.getEventContext().getUiContext()).execute();
        // When the insert returns null, the event context keeps its current range.
        if (newRange != null) {
            transaction.getEventContext().setHtmlRange(newRange);
        }
    }
}
