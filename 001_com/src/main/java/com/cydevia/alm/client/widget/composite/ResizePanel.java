/*
 * Turns a panel into a resize grip for another widget. Mouse-down records the pointer and the
 * widget's offset size, each mouse-move while pressed sets the widget's width and height to the
 * start size plus pointer travel, and mouse-up ends the resize. The optional move handler runs
 * after each resize step and the resize handler on mouse-up; both are called with a null event.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;

import org.jetbrains.annotations.NotNull;

public class ResizePanel extends SimplePanel {

    private final Widget resizedWidget;

    private boolean mouseDown;
    private int startX;
    private int startY;

    // These are initialized at mouse down for each resize operation
    private int startWidth;
    private int startHeight;

    private SharedEventHandler resizeHandler;
    private SharedEventHandler resizeMoveHandler;

    public ResizePanel(@NotNull Widget resizedWidget) {

        this.resizedWidget = resizedWidget;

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

    public void setResizeHandler(@NotNull SharedEventHandler resizeHandler) {
        this.resizeHandler = resizeHandler;
    }

    public void setResizeMoveHandler(@NotNull SharedEventHandler resizeMoveHandler) {
        this.resizeMoveHandler = resizeMoveHandler;
    }

    /**
     * Runs on every mouse-up over the panel, including one with no preceding mouse-down; it does
     * nothing if no handler was set.
     */
    protected void fireResizeEvent() {
        if (resizeHandler != null) {
            resizeHandler.handle(null);
        }
    }

    protected void fireResizeMoveEvent() {
        if (resizeMoveHandler != null) {
            resizeMoveHandler.handle(null);
        }
    }

    private void handleMouseDown(MouseDownEvent event) {
        mouseDown = true;
        this.startX = event.getClientX();
        this.startY = event.getClientY();
        this.startWidth = this.resizedWidget.getOffsetWidth();
        this.startHeight = this.resizedWidget.getOffsetHeight();

        // The Active dependent style and a new z-index from JSPopupWindow mark the grip while
        // pressed; mouse-up removes both.
        addStyleDependentName("Active");
        getElement().getStyle().setZIndex(JSPopupWindow.getNextIndex());
    }

    /**
     * Continue resizing the widget.
     */
    private void handleMouseMove(MouseMoveEvent event) {
        if (mouseDown) {
            int diffWidth = event.getClientX() - startX;
            int diffHeight = event.getClientY() - startY;
            // Example: from 300x200, pointer travel of -310 and +20 gives a width of -10, set as
            // 1px, and a height of 220px; width never drops below 1 and height never below 0.
            int newWidth = startWidth + diffWidth;
            int newHeight = startHeight + diffHeight + getHeightAdjustment();
            resizedWidget.setWidth((newWidth >= 1 ? newWidth : 1) + "px");
            resizedWidget.setHeight((newHeight >= 0 ? newHeight : 0) + "px");
            fireResizeMoveEvent();
        }
    }

    /**
     * Extra pixels added to every new height; subclasses can override it, and the base class adds
     * nothing.
     */
    protected int getHeightAdjustment() {
        return 0;
    }

    private void handleMouseUp() {
        mouseDown = false;
        removeStyleDependentName("Active");
        getElement().getStyle().clearZIndex();
        fireResizeEvent();
    }
}
