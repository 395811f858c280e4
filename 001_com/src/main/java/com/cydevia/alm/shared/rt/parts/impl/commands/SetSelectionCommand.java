/*
 * Applies a fixed range as the event context's selection when executed; prepare claims no parts,
 * so the command only changes the selection and never the document content.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.selection.HtmlRange;

import org.jetbrains.annotations.NotNull;

public class SetSelectionCommand implements CommonCommand {
    public SetSelectionCommand(@NotNull final HtmlRange selectedRange) {
        this.selectedRange = selectedRange;
    }

    @NotNull
    private final HtmlRange selectedRange;

    @Override
    public boolean prepare(@NotNull final CommonPrepareCommandTransaction transaction) {
        return true;
    }

    @Override
    public void execute(@NotNull final CommonCommandTransaction transaction) {
        transaction.getEventContext().setHtmlRange(selectedRange);
    }
}
