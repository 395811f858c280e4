/*
 * Horizontal panel that fires click handlers for the whole panel and, through a CellHandler,
 * separate handlers for the cell around a given child.
 */
package com.cydevia.alm.ui.client.widgets.basic;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Widget;

public class HorizontalClickablePanel extends HorizontalPanel {
    private CellHandler handler;

    public HorizontalClickablePanel() {
        // Sinking is needed because addHandler, unlike addDomHandler, does not sink the click
        // event itself.
        sinkEvents(Event.ONCLICK);
        handler = new CellHandler();
    }

    public HandlerRegistration addClickHandler(ClickHandler handler) {
        return addHandler(handler, ClickEvent.getType());
    }

    /**
     * Call this after the widget has been added. Before that the widget has no parent cell, and
     * the call does nothing.
     */
    public void setCellClickHandler(Widget w, ClickHandler clickHandler) {
        handler.setClickHandler(w, clickHandler);
    }

}
