/*
 * Inserts a link anchor at the current selection. prepare accepts only a selection inside one
 * editable part; it marks that part for change and stores the selection's range. execute passes
 * the link, the optional label, the stored range and the UI context to
 * RichTextAnchor.InsertCommand, then moves the selection to the range it returns.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextAnchor;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InsertAnchorCommand implements CommonCommand {
    @NotNull
    private final String link;
    @Nullable
    private final String label;
    
    /**
     * Set only by a prepare that returns true. execute reads it, so execute depends on such a
     * prepare having run first.
     */
    private HtmlRange range;

    public InsertAnchorCommand(@NotNull final String link, @Nullable final String label) {
        this.link = link;
        this.label = label;
    }

    @Override
    public boolean prepare(@NotNull final CommonPrepareCommandTransaction transaction) {
        final CommonSelectionWithParts selection = transaction.getEventContext().getSelection();
        if (selection instanceof SelectionInsideEditablePart) {
            final SelectionInsideEditablePart selectionInEditablePart = (SelectionInsideEditablePart) selection;
            transaction.partForChange(selectionInEditablePart.getPart());
            this.range = selectionInEditablePart.getRange();
            return true;
        }

        // Any other kind of selection rejects the command and leaves range unset.
        return false;
    }

    @Override
    public void execute(@NotNull final CommonCommandTransaction transaction) {
        final HtmlRange newRange = new RichTextAnchor.InsertCommand(this.link, this.label, this.range, transaction.getEventContext().getUiContext()).execute();
        // A null result leaves the current selection unchanged.
        if (newRange != null) {
            transaction.getEventContext().setHtmlRange(newRange);
        }
    }

}
