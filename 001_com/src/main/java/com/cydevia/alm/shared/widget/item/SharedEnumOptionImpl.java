/*
 * An option item built from an id and a label that are passed to its superclass, plus an optional
 * color string that is set after construction and may stay null.
 */
package com.cydevia.alm.shared.widget.item;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedEnumOptionImpl extends SharedItemImplWithId {

    private static final long serialVersionUID = 1L;

    @Nullable
    private String color;

    protected SharedEnumOptionImpl() {
    }

    public SharedEnumOptionImpl(@NotNull String id, @NotNull String label) {
        super(id, label);
    }

    public void setColor(@Nullable String color) {
        this.color = color;
    }

    @Nullable
    public String getColor() {
        return color;
    }

 }
