/*
 * Inserts a wiki link at the current selection. prepare accepts only a selection inside one
 * editable part; it marks that part for change and keeps the selection's range. execute hands the
 * path, the optional label and title, the stored range, the UI context and the document reference
 * to RichTextWikiLink.InsertCommand. It then moves the selection to the range that call returns.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextWikiLink;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InsertWikiLinkCommand implements CommonCommand {
    @NotNull
    private final String path;
    @Nullable
    private final String label;
    @Nullable
    private final String title;
    @NotNull
    private final DocumentReference documentReference;
    
    /**
     * Filled by prepare only when it returns true, and read by execute, so execute needs such a
     * prepare to have run first.
     */
    private HtmlRange range;

    public InsertWikiLinkCommand(@NotNull final String path, @Nullable final String label, @Nullable final String title,
            @NotNull final DocumentReference documentReference) {
        this.path = path;
        this.label = label;
        this.title = title;
        this.documentReference = documentReference;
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
        final UiContext uiContext = transaction.getEventContext().getUiContext();
        final HtmlRange newRange = new RichTextWikiLink.InsertCommand(this.path, this.label, this.title, this.range, uiContext, this.documentReference).execute();
        // If InsertCommand returns null, the selection is left as it was.
        if (newRange != null) {
            transaction.getEventContext().setHtmlRange(newRange);
        }
    }
}
