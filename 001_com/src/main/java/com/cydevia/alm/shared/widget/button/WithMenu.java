package com.cydevia.alm.shared.widget.button;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a menu object.
 */
public interface WithMenu {

    /**
     * Adds a new item to the menu.
     *
     * @param item The menu item.
     *
     * @return this menu.
     */
    @NotNull
    WithMenu addMenuItem(@NotNull SharedMenuItem item);

    /**
     * Add a separator.
     *
     * @return this instance.
     */
    @NotNull
    WithMenu addSeparator();

    /**
     * Checks if the menu is empty.
     *
     * @return true if the menu object has no items on it, false otherwise.
     */
    boolean isEmpty();
}
