/*
 * Serializable pair of a sort column id and its direction, held in public fields.
 */
package com.cydevia.alm.shared.api.config.internal;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class VisibleSortedColumn implements Serializable
{
    public String id;
    public Boolean ascending; // true - ascending, false - descending

    /**
     * Private constructor for serialization; it leaves both fields null.
     */
    @SuppressWarnings("unused")
    private VisibleSortedColumn() {
    }

    public VisibleSortedColumn(@NotNull String id, @NotNull Boolean ascending) {
        this.id = id;
        this.ascending = ascending;
    }
}
