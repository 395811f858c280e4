package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

/**
 * Form of labelled rows.
 */
public interface SharedFormPanel extends SharedWidget<SharedFormPanel> {

    /**
     * Adds a row with the given label and widget and returns its index.
     */
    int add(@NotNull String label, @NotNull SharedWidget<?> widget);

    /**
     * The index must come from add.
     */
    @NotNull
    SharedFormPanel replace(int index, @NotNull String label, @NotNull SharedWidget<?> widget);

    /**
     * Marks the row as required.
     */
    @NotNull
    SharedFormPanel setRequired(int index, boolean required);
}
