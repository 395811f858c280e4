/*
 * Callback with one method per PrototypeEnum constant, called by the singular PrototypeEnum.select
 * to return a per-kind value; the enum itself never calls byEnum or byString.
 */
package com.cydevia.alm.shared.api.model;

import org.jetbrains.annotations.NotNull;

public interface PrototypeSelector<T> {

    @NotNull
    T workItem();

    @NotNull
    T document();

    @NotNull
    T richPage();

    @NotNull
    T wikiPage();

    @NotNull
    T plan();

    @NotNull
    T testRun();

    @NotNull
    T project();

    @NotNull
    T user();

    @NotNull
    T timePoint();

    @NotNull
    T category();

    @NotNull
    T byEnum(@NotNull PrototypeEnum value);

    @NotNull
    T byString(@NotNull String value);
}
