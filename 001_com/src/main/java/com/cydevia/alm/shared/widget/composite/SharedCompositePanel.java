package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

/**
 * Panel that lays its children out one after another in the document flow.
 */
public interface SharedCompositePanel extends SharedWidget<SharedCompositePanel> {

    @NotNull
    SharedCompositePanel add(@NotNull SharedWidget<?> child);

    /**
     * beforeIndex counts the children already in the panel. How an out-of-range index is treated
     * is left to implementations.
     */
    @NotNull
    SharedCompositePanel insert(@NotNull SharedWidget<?> child, int beforeIndex);

    void remove(@NotNull SharedWidget<?> child);

    void removeAll();

    /**
     * Hides overflow of the given child.
     */
    @NotNull
    SharedCompositePanel setOverflowHidden(@NotNull SharedWidget<?> child);
}
