/*
 * A popup icon showing the toolbar arrow image, which hands the given menu items to JSPopupIcon.
 */
package com.cydevia.reina.web.js.widgets.toolbar;

import com.cydevia.reina.web.js.widgets.JSPopupIcon;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;

import java.util.List;

public class ToolbarMergedArrow extends JSPopupIcon
{
    public ToolbarMergedArrow(List<IContextMenuItem> menuItems)
    {
        super("/cydevia/ria/images/button_arrow_toolbar.gif",null,null,menuItems);
        oIcon.setStyle("vertical-align:middle");
    }
    public void setTooltip(String tip)
    {
        // The tooltip goes on the inner icon element, not on this widget.
        oIcon.setTitle(tip);
    }
}
