/*
 * Contract for a menu that owns a list of items, can hide them, and is told when one is activated.
 */
package com.cydevia.reina.web.js.widgets.menu;

import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;

import java.util.List;

public interface IContextMenu extends IHTMLJsContainerWidget
{
    public void itemActivated(IContextMenuItem item);
    public void disableChilds();
    public List<IContextMenuItem> getItems();
}
