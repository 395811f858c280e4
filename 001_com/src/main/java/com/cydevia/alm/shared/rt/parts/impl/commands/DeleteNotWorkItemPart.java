/*
 * Deletes a whole rich-text part, and the constructor rejects any WorkItemOrHeadingPart with
 * IllegalArgumentException. execute records the next part and the parent element before removing
 * the part, then hands both to the event context to place the cursor.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class DeleteNotWorkItemPart implements CommonCommand {

    @NotNull
    private final CommonRichTextPart part;

    public DeleteNotWorkItemPart(@NotNull final CommonRichTextPart part) {
        this.part = part;
        if (part instanceof WorkItemOrHeadingPart) {
            throw new IllegalArgumentException("Not allowed part: " + part);
        }
    }

    @Override
    public boolean prepare(@NotNull final CommonPrepareCommandTransaction transaction) {
        transaction.partForRemove(this.part);
        return true;
    }

    @Override
    public void execute(@NotNull final CommonCommandTransaction transaction) {
        // Both values describe the part's surroundings, so they are read before remove(). notNull
        // requires the part's element to have a parent.
        final CommonRichTextPart partForCursor = part.getNextPart();
        final HtmlElement partContainer = ObjectUtils.notNull(part.getElement().getParent());
        part.remove();
        transaction.getEventContext().setCursorOnNextAppropriatePlace(transaction, partContainer, partForCursor);
    }

}
