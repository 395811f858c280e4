/*
 * Turns a panel into a drag handle for a popup. Mouse-down records the pointer and the popup's
 * position, each mouse-move while pressed places the popup at the start position plus the pointer
 * travel, and mouse-up ends the move. While pressed, the handle gets the Active dependent style
 * and a fresh z-index from JSPopupWindow; both are removed on release.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;

import org.jetbrains.annotations.NotNull;

public class MovePanel extends SimplePanel {

    private final PopupPanel popup;

    private boolean mouseDown;
    private int startMouseX;
    private int startMouseY;

    // These are initialized at mouse down for each drag operation
    private int startWidgetLeft;
    private int startWidgetTop;

    public MovePanel(@NotNull PopupPanel popup) {

        this.popup = popup;

        addDomHandler(new MouseDownHandler() {

            @Override
            public void onMouseDown(MouseDownEvent event) {
                handleMouseDown(event);
            }
        }, MouseDownEvent.getType());

        addDomHandler(new MouseMoveHandler() {

            @Override
            public void onMouseMove(MouseMoveEvent event) {
                handleMouseMove(event);
            }
        }, MouseMoveEvent.getType());

        addDomHandler(new MouseUpHandler() {

            @Override
            public void onMouseUp(MouseUpEvent event) {
                handleMouseUp();
            }
        }, MouseUpEvent.getType());

    }

    /**
     * Start moving the popup.
     */
    private void handleMouseDown(MouseDownEvent event) {
        mouseDown = true;
        this.startMouseX = event.getClientX();
        this.startMouseY = event.getClientY();
        this.startWidgetLeft = popup.getAbsoluteLeft();
        this.startWidgetTop = popup.getAbsoluteTop();

        addStyleDependentName("Active");
        getElement().getStyle().setZIndex(JSPopupWindow.getNextIndex());
    }

    /**
     * Continue moving the popup.
     */
    private void handleMouseMove(MouseMoveEvent event) {

        if (mouseDown) {
            // The new position is the start plus pointer travel; for example, a popup at 200,100
            // grabbed at 250,110 and moved to 240,90 lands at 190,80.
            int top = startWidgetTop + event.getClientY() - startMouseY;
            int left = startWidgetLeft + event.getClientX() - startMouseX;

            // A move that would put the left edge before the body offset or at or past the
            // viewport width, or the top above the body offset, is skipped and the popup stays
            // where it was; there is no bottom limit.
            if (left < Document.get().getBodyOffsetLeft() || left >= Window.getClientWidth()) {
                return;
            }

            if (top < Document.get().getBodyOffsetTop()) {
                return;
            }

            popup.setPopupPosition(left, top);
        }
    }

    private void handleMouseUp() {
        mouseDown = false;
        removeStyleDependentName("Active");
        getElement().getStyle().clearZIndex();
    }
}
