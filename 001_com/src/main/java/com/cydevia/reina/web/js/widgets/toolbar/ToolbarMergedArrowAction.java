/*
 * A clickable icon with the same toolbar arrow image. It forwards the click handler, CSS class and
 * title to JIconAction and is centered vertically.
 */
package com.cydevia.reina.web.js.widgets.toolbar;

import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JIconAction;

public class ToolbarMergedArrowAction extends JIconAction
{
    public ToolbarMergedArrowAction(IJSEventHandler clickHandler,String cssClass, String title)
    {
        super("/cydevia/ria/images/button_arrow_toolbar.gif",clickHandler,cssClass,title,false);
        setStyle("vertical-align:middle");
    }
}
