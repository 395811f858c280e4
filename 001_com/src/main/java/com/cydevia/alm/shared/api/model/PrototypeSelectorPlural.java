/*
 * Plural counterpart of PrototypeSelector, with one method per PrototypeEnum constant, called by
 * the plural PrototypeEnum.select overload; the enum itself never calls byEnum or byString.
 */
package com.cydevia.alm.shared.api.model;

import org.jetbrains.annotations.NotNull;

public interface PrototypeSelectorPlural<T> {

    @NotNull
    T workItems();

    @NotNull
    T documents();

    @NotNull
    T richPages();

    @NotNull
    T wikiPages();

    @NotNull
    T plans();

    @NotNull
    T testRuns();

    @NotNull
    T projects();

    @NotNull
    T users();

    @NotNull
    T timePoints();

    @NotNull
    T categories();

    @NotNull
    T byEnum(@NotNull PrototypeEnum prototype);

    @NotNull
    T byString(@NotNull String value);
}
