/*
 * Gives context menus their UI context, content model and close callback, and collects the menu
 * items they add.
 */
package com.cydevia.alm.shared.dle.parts.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.DleContentModel;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;

import org.jetbrains.annotations.NotNull;

public interface ContextMenuBuilder {

    @NotNull
    UiContext getUiContext();

    @NotNull
    DleContentModel getPageModel();

    @NotNull
    Runnable getCloseCallback();

    void addMenuItem(@NotNull SharedMenuItem menuItem);

}
