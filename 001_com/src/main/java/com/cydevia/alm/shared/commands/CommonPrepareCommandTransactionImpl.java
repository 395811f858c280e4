/*
 * Records which rich text parts a prepared command will change or remove, alongside the event
 * context it runs in. Callers mark parts through partForChange and partForRemove, and whoever runs
 * the command afterwards reads the two collections back through the getters.
 */
package com.cydevia.alm.shared.commands;

import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;

/**
 * Implements the interface without a type argument, so getEventContext returns the plain context
 * type.
 */
public class CommonPrepareCommandTransactionImpl implements CommonPrepareCommandTransaction {
    private final @NotNull CommonEventContextWithParts transaction;
    private final @NotNull StrictHashSet<CommonRichTextPart> changedParts = new StrictHashSet<>();
    private final @NotNull StrictHashSet<CommonRichTextPart> removedParts = new StrictHashSet<>();

    public CommonPrepareCommandTransactionImpl(@NotNull CommonEventContextWithParts transaction) {
        this.transaction = transaction;
    }

    @Override
    public @NotNull CommonEventContextWithParts getEventContext() {
        return transaction;
    }

    /**
     * Returns the live collection, not a copy, so parts marked later remain visible to whoever
     * already holds it.
     */
    public @NotNull StrictHashSet<CommonRichTextPart> getChangedParts() {
        return changedParts;
    }

    public @NotNull StrictHashSet<CommonRichTextPart> getRemovedParts() {
        return removedParts;
    }

    @Override
    public void partForChange(@NotNull CommonRichTextPart part) {
        changedParts.add(part);
    }

    @Override
    public void partForRemove(@NotNull CommonRichTextPart part) {
        removedParts.add(part);
    }
}
