/*
 * Hosts a GWT widget inside a container rendered as HTML markup. The markup reaches the document
 * only after render returns, so a one-millisecond timer moves the GWT widget's element into the
 * rendered container afterwards. timerStarted stops a second move from being scheduled while one
 * is pending.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.util.Logger;

import org.jetbrains.annotations.NotNull;

public class HTMLJsGwtWidget extends HTMLSimpleContainer {
    
    private Widget widget;
    private boolean timerStarted;
    
    public HTMLJsGwtWidget(@NotNull Widget widget) {
        this.widget = widget;
    }
    
    public HTMLJsGwtWidget(@NotNull SharedWidget widget) {
        // The shared widget must be a ClientWidget; its GWT widget is the one hosted.
        this(((ClientWidget) widget).getGwtWidget());
    }

    @Override
    public void registered() {
        super.registered();
        Element jdom = getJDOM();
        // An empty container element means the widget's element is not inside it, so the move is
        // scheduled again.
        if (jdom != null && !jdom.hasChildNodes() && !timerStarted) {
            startTimer();
        }
    }

    @Override
    public void unregistered() {
        super.unregistered();
        if (Document.get().getBody().isOrHasChild(widget.getElement())) {
            widget.removeFromParent();
        }
        timerStarted = false;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        try {
            // Detached first so it is not lost when the container's markup is replaced.
            widget.removeFromParent();
        } catch (Exception ex) {
            Logger.error("Cannot remove widget from parent", ex);
        }
        super.render(builder);
        if (!timerStarted) {
            startTimer();
        }
    }

    private void startTimer() {
        new CydeviaTimer() {
            @Override
            public void run() {
                handleTimer();
            }
        }.schedule(1);
        timerStarted = true;
    }

    private void handleTimer() {
        if (!isRegisteredWithParents()) {
            return;
        }
        Element jdom = getJDOM();
        if (jdom != null) {
            // Added to the root panel so GWT treats it as attached, then its element is moved from
            // there into the container.
            RootPanel.get().add(widget);
            jdom.appendChild(widget.getElement());
        }
        timerStarted = false;
    }
    
    @Override
    public void sizeChanged() {
        // Only widgets that implement RequiresResize are told of size changes.
        if (widget instanceof RequiresResize) {
            ((RequiresResize) widget).onResize();
        }
    }

}
