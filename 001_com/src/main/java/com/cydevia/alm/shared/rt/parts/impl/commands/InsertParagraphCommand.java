/*
 * Creates an empty paragraph part before or after a given part and puts the cursor at its start.
 * prepare always accepts and marks no parts. execute reports the new part to the transaction
 * through partCreated. getNewPart returns that part to callers such as DeleteNodeCommand and
 * returns null until execute has run.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.AbstractRichTextPageLayout;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;

import org.jetbrains.annotations.NotNull;

public class InsertParagraphCommand implements CommonCommand {

    @NotNull
    private final CommonRichTextPart part;
    private final boolean above;
    private ParagraphPart paragraph = null;

    public InsertParagraphCommand(@NotNull final CommonRichTextPart part, final boolean above) {
        this.part = part;
        this.above = above;
    }

    @Override
    public boolean prepare(@NotNull final CommonPrepareCommandTransaction transaction) {
        return true;
    }

    @Override
    public void execute(@NotNull final CommonCommandTransaction transaction) {
        final CommonEventContextWithParts eventContext = transaction.getEventContext();
        final AbstractRichTextPageLayout parts = eventContext.getParts();

        // above selects createBefore; otherwise the paragraph follows the part.
        if (this.above) {
            this.paragraph = parts.createBefore(this.part).paragraph();
        } else {
            this.paragraph = parts.createAfter(this.part).paragraph();
        }
        transaction.partCreated(this.paragraph);

        // The cursor is moved only after the transaction has been told about the new part.
        this.paragraph.getSelectionHelper().moveCursor(eventContext).toStart();
    }

    public ParagraphPart getNewPart() {
        return this.paragraph;
    }

}
