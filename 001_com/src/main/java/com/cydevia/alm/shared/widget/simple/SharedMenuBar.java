/*
 * Menu bar that is both a SharedWidget and WithMenu, with a chainable setter for a close callback.
 */
package com.cydevia.alm.shared.widget.simple;

import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;

public interface SharedMenuBar extends SharedWidget<SharedMenuBar>, WithMenu
{
    @NotNull
    SharedMenuBar setCloseCallback(@NotNull Runnable callback);
}
