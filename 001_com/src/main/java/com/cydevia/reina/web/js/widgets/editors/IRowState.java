/*
 * A container widget whose control can be shown or hidden.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;

public interface IRowState extends IHTMLJsContainerWidget{
    
    void setVisibleControl(boolean visibility);
    
}
