/*
 * Serializable pair of a column id and its width, held in public fields for direct access.
 */
package com.cydevia.alm.shared.api.config.internal;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class VisibleColumn implements Serializable
{
    public String id;
    public Integer width;

    /**
     * Private constructor for serialization; it leaves both fields null.
     */
    @SuppressWarnings("unused")
    private VisibleColumn() {
    }

    public VisibleColumn(@NotNull String id, @NotNull Integer width) {
        this.id = id;
        this.width = width;
    }
}
