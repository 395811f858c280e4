/*
 * Wraps a GWT FocusPanel so that one shared widget can take focus and receive key and click events
 * through the shared event interface. setContent sets the single child. Each add*Handler method
 * registers an adapter that wraps the GWT event in a ClientEvent and then calls the shared
 * handler. Every method except getGwtWidget returns this for chaining.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedFocusPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientFocusPanel extends AbstractClientWidget<SharedFocusPanel> implements SharedFocusPanel, ClientWidget<SharedFocusPanel> {
    @NotNull
    private final FocusPanel widget = new FocusPanel();

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return this.widget;
    }

    @Override
    @NotNull
    public SharedFocusPanel setContent(@Nullable SharedWidget<?> content) {
        // A null content clears the panel by passing null to setWidget; otherwise the child's GWT
        // widget replaces any earlier one, because FocusPanel holds a single child.
        this.widget.setWidget(content != null? this.getGwtWidget(content) : null);
        return this;
    }

    @Override
    @NotNull
    public SharedFocusPanel addKeyDownHandler(@NotNull final SharedEventHandler handler) {
        // The handler parameter is final so the anonymous class can capture it, and a new
        // ClientEvent is made for each key event.
        this.widget.addKeyDownHandler(new KeyDownHandler() {
            @Override
            public void onKeyDown(KeyDownEvent event) {
                handler.handle(new ClientEvent(event));
            }
        });
        return this;
    }

    @Override
    @NotNull
    public SharedFocusPanel addKeyUpHandler(@NotNull final SharedEventHandler handler) {
        this.widget.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                handler.handle(new ClientEvent(event));
            }
        });
        return this;
    }

    @Override
    @NotNull
    public SharedFocusPanel addClickHandler(@NotNull final SharedEventHandler handler) {
        this.widget.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                handler.handle(new ClientEvent(event));
            }
        });
        return this;
    }

    @Override
    @NotNull
    public SharedFocusPanel setFocus(boolean focused) {
        // Passed to FocusPanel, which focuses or blurs its element depending on the flag.
        this.widget.setFocus(focused);
        return this;
    }

}
