/*
 * Base for the parameter editors: a subclass supplies its current value, its allowed values as
 * value-to-label pairs, and the widget. The caller sets id and width before asking for the widget,
 * and a shared width rule and spacer keep the layouts alike.
 */
package com.cydevia.alm.ui.client.parameter;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;

import java.util.Map;

public abstract class AbstractParameterEditor<T> {

    protected String id;
    protected String width;

    protected abstract T getValue();
    
    protected abstract Map<String, String> getAllowedValues();
    
    public abstract Widget getEditor();
    
    public void setId(String id) {
        this.id = id;
    }
    
    public void setWidth(String width) {
        this.width = width;        
    }
    
    /**
     * A bare number gets a pixel unit, so "150" gives "150px"; "40%", "20px" and null come back
     * unchanged.
     */
    protected String getWidth() {
        if (width != null && !width.endsWith("%") && !width.endsWith("px")) {
            return width + "px";
        } else {
            return width;
        }
    }

    public static Widget createFakeElement() {
        HTML fakeElement = new HTML("&nbsp;");
        fakeElement.getElement().getStyle().setWidth(1, Style.Unit.PX);
        fakeElement.getElement().getStyle().setOverflow(Style.Overflow.HIDDEN);
        return fakeElement;
    }
       
}
