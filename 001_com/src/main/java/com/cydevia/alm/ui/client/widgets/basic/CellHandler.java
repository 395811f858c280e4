/*
 * Attaches a click handler to the table cell that holds a widget, not to the widget itself, so a
 * click anywhere in that cell reaches the handler. Both clickable panels delegate their per-cell
 * handlers to it.
 */
package com.cydevia.alm.ui.client.widgets.basic;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.EventListener;
import com.google.gwt.user.client.ui.Widget;

public class CellHandler {

    /**
     * Does nothing when the widget has no parent element. Setting a listener replaces any earlier
     * one on that cell, so a second call for the same widget swaps the handler.
     */
    public void setClickHandler(Widget w, final ClickHandler clickHandler) {
        Element td = getWidgetCell(w);
        if (td != null) {
            DOM.sinkEvents(td, Event.ONCLICK);
            DOM.setEventListener(td, new EventListener() {
                @Override
                public void onBrowserEvent(Event event) {
                    // ClickEvent's constructor is protected, hence the empty anonymous subclass
                    // that wraps the native event.
                    ClickEvent event2 = new ClickEvent() {
                    };
                    event2.setNativeEvent(event);
                    event2.setRelativeElement(td);
                    clickHandler.onClick(event2);
                }
            });
        }
    }

    /**
     * Expects the widget to be a direct child of its cell element, as it is in the cell-based
     * panels here.
     */
    Element getWidgetCell(Widget w) {
        return DOM.getParent(w.getElement());
    }

}
