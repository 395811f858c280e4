/*
 * Data holder for one handler attachment: an event type, a target widget, a string id and a
 * delayed flag. All fields are public, so they can be set directly or through the four-argument
 * constructor.
 */
package com.cydevia.reina.web.js.html;

import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

public class HandlerReference
{
    public String __hr_eventType;

    public IHTMLJsWidget __hr_widget;
    public String __hr_id;
    public boolean __hr_delayed;
    
    public HandlerReference(){}

    public HandlerReference(String eventType, IHTMLJsWidget widget, String id, boolean delayed)
    {
        this.__hr_eventType = eventType;
        
        this.__hr_widget = widget;
        this.__hr_id = id;
        this.__hr_delayed = delayed;
    }
}
