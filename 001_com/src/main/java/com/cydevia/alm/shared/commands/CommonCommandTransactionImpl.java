/*
 * Collects the parts created during execute, in order and without duplicates, and passes each new
 * part on to the mediator when the context is a DLE context.
 */
package com.cydevia.alm.shared.commands;

import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class CommonCommandTransactionImpl implements CommonCommandTransaction {

    @NotNull
    protected final CommonEventContextWithParts eventContext;

    /**
     * Insertion order is kept, which fixes the order in which CommandStack snapshots the created
     * parts.
     */
    @NotNull
    private final LinkedHashSet<CommonRichTextPart> createdParts = new LinkedHashSet<CommonRichTextPart>();

    public CommonCommandTransactionImpl(@NotNull CommonEventContextWithParts eventContext) {
        this.eventContext = eventContext;
    }

    @NotNull
    @Override
    public CommonEventContextWithParts getEventContext() {
        return eventContext;
    }

    @Override
    public void partCreated(@NotNull final CommonRichTextPart part) {
        createdParts.add(part);

        // In a DleEventContext every created part must be a DlePart for this cast to succeed.
        if (eventContext instanceof DleEventContext) {
            ((DleEventContext) eventContext).getMediator().partCreated((DlePart) part);
        }
    }

    public Set<CommonRichTextPart> getCreatedParts() {
        return createdParts;
    }

}
