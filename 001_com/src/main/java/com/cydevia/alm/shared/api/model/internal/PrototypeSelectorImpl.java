/*
 * Implements each named selector by passing the matching PrototypeEnum constant to byEnum, which
 * this class leaves abstract. A concrete subclass therefore decides in one place what every
 * selector returns.
 */
package com.cydevia.alm.shared.api.model.internal;

import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.PrototypeSelector;

import org.jetbrains.annotations.NotNull;

public abstract class PrototypeSelectorImpl<T> implements PrototypeSelector<T> {

    @Override
    @NotNull
    public T workItem() {
        return byEnum(PrototypeEnum.WorkItem);
    }

    @Override
    @NotNull
    public T document() {
        return byEnum(PrototypeEnum.Document);
    }

    @Override
    @NotNull
    public T richPage() {
        return byEnum(PrototypeEnum.RichPage);
    }

    @Override
    @NotNull
    public T wikiPage() {
        return byEnum(PrototypeEnum.WikiPage);
    }

    @Override
    @NotNull
    public T plan() {
        return byEnum(PrototypeEnum.Plan);
    }

    @Override
    @NotNull
    public T testRun() {
        return byEnum(PrototypeEnum.TestRun);
    }

    @Override
    @NotNull
    public T project() {
        return byEnum(PrototypeEnum.Project);
    }

    @Override
    @NotNull
    public T user() {
        return byEnum(PrototypeEnum.User);
    }

    @NotNull
    @Override
    public T timePoint() {
        return byEnum(PrototypeEnum.TimePoint);
    }

    @NotNull
    @Override
    public T category() {
        return byEnum(PrototypeEnum.Category);
    }

    /**
     * Uses Enum.valueOf, so the string must match a constant name exactly, including case. For
     * example, "WorkItem" selects the same result as workItem(). An unknown name throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    @Override
    @NotNull
    public T byString(final @NotNull String prototype) {
        return byEnum(PrototypeEnum.valueOf(prototype));
    }

}
