/*
 * Auto-width single-child panel that reports clicks and mouse-downs to handlers and can be
 * switched to read-only, which stops those events. Click and mouse-down are sunk at construction
 * because addHandler, used by the two typed add methods, does not sink events itself. setReadOnly
 * turns that same sinking off and on and changes the cursor to match.
 */
package com.cydevia.alm.ui.client.widgets.basic;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

public class SinglePanel extends SimplePanel {

    public SinglePanel() {
        super();
        setWidth("auto");

        sinkEvents(Event.ONCLICK);
        sinkEvents(Event.ONMOUSEDOWN);
    }

    /**
     * Runs the default constructor first, so width and event sinking are set up before the widget
     * is added.
     */
    public SinglePanel(Widget widget) {
        this();
        setWidget(widget);
    }

    public HandlerRegistration addClickHandler(ClickHandler handler) {
        return addHandler(handler, ClickEvent.getType());
    }

    public HandlerRegistration addMouseDownHandler(MouseDownHandler handler) {
        return addHandler(handler, MouseDownEvent.getType());
    }

    /**
     * Exposes the protected addDomHandler, which sinks its event type itself. So a handler added
     * here after setReadOnly(true) turns that event back on.
     */
    public <H extends EventHandler> HandlerRegistration addDomEventHandler(H handler, DomEvent.Type<H> type) {
        return addDomHandler(handler, type);
    }

    /**
     * Returns the panel for chaining; values are in pixels.
     */
    public Widget setPadding(int padding) {
        getElement().getStyle().setPadding(padding, Style.Unit.PX);
        return this;
    }

    public Widget setPadding(int top, int right, int bottom, int left) {
        Style style = getElement().getStyle();
        style.setPaddingTop(top, Style.Unit.PX);
        style.setPaddingRight(right, Style.Unit.PX);
        style.setPaddingBottom(bottom, Style.Unit.PX);
        style.setPaddingLeft(left, Style.Unit.PX);
        return this;
    }

    public void setVisibility(Style.Visibility visibility) {
        getElement().getStyle().setVisibility(visibility);
    }

    /**
     * Read-only unsinks both events so registered click and mouse-down handlers stop firing.
     * Switching back sinks them again and shows a pointer cursor, which the constructor never
     * sets.
     */
    public void setReadOnly(boolean readOnly) {
        if (readOnly) {
            unsinkEvents(Event.ONCLICK);
            unsinkEvents(Event.ONMOUSEDOWN);
            getElement().getStyle().setCursor(Style.Cursor.DEFAULT);
        } else {
            sinkEvents(Event.ONCLICK);
            sinkEvents(Event.ONMOUSEDOWN);
            getElement().getStyle().setCursor(Style.Cursor.POINTER);
        }
    }
}
