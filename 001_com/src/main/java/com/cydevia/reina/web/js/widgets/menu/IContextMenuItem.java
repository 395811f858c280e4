/*
 * Contract for a menu entry: it learns its parent menu, reacts to hover and activation, can be
 * shown or hidden, and may expose a submenu.
 */
package com.cydevia.reina.web.js.widgets.menu;

import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

public interface IContextMenuItem extends IHTMLJsWidget
{
    public void setParentMenu(IContextMenu contextMenu);
    public void over();
    public void out();
    public void performAction();
    public void setVisible(boolean visible);
    public ContextSubMenu getSubMenu();

    public void hide();
}
