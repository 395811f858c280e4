/*
 * Builds a GWT menu bar that opens submenus on hover, with animation switched off when JSUtil
 * reports Chrome. Items arrive through the shared menu interface, and only ClientMenuItem
 * instances become GWT items, each bound to the close callback current at that moment, so
 * setCloseCallback must be called before addMenuItem for those items to receive it.
 */
package com.cydevia.alm.client.widget.simple;

import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.CydeviaMenuBar;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.client.widget.button.ClientMenuItem;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.button.WithMenu;
import com.cydevia.alm.shared.widget.simple.SharedMenuBar;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;

public class ClientMenuBar extends AbstractClientWidget<SharedMenuBar> implements SharedMenuBar, ClientWidget<SharedMenuBar> {
    private final MenuBar menu;
    /**
     * Stays true until a ClientMenuItem is added; separators and ignored items do not clear it.
     */
    private boolean empty = true;
    private Runnable closeCallback;

    public ClientMenuBar(boolean vertical) {
        menu = new CydeviaMenuBar(vertical);
        menu.setAutoOpen(true);
        menu.setAnimationEnabled(!JSUtil.isChrome);
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return menu;
    }

    @Override
    @NotNull
    public WithMenu addMenuItem(@NotNull SharedMenuItem item) {
        if (item instanceof ClientMenuItem) {
            ClientMenuItem clientItem = (ClientMenuItem) item;
            menu.addItem(clientItem.createMenuItem(closeCallback));
            empty = false;
        }
        // Returns the given item, not this menu bar, so chained calls continue on the item.
        return item;
    }

    @Override
    public boolean isEmpty() {
        return empty;
    }

    @Override
    @NotNull
    public WithMenu addSeparator() {
        menu.addSeparator();
        return this;
    }

    @Override
    @NotNull
    public SharedMenuBar setCloseCallback(@NotNull Runnable closeCallback) {
        this.closeCallback = closeCallback;
        return this;
    }
}
