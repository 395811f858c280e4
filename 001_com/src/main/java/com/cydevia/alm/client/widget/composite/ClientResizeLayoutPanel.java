/*
 * Adapts GWT's ResizeLayoutPanel, a single-child panel that reports size changes, to the shared
 * resize panel interface. It holds at most one content widget and turns GWT resize events into
 * plain Runnable calls.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.ui.ResizeLayoutPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedResizeLayoutPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientResizeLayoutPanel extends AbstractClientWidget<SharedResizeLayoutPanel> implements
        SharedResizeLayoutPanel, ClientWidget<SharedResizeLayoutPanel> {

    @NotNull
    private final ResizeLayoutPanel widget = new ResizeLayoutPanel();

    @NotNull
    @Override
    public SimplePanel getGwtWidget() {
        return this.widget;
    }

    @Override
    @NotNull
    public SharedResizeLayoutPanel setContent(@Nullable SharedWidget<?> content) {
        // Null content clears the panel.
        this.widget.setWidget(content != null ? getGwtWidget(content) : null);
        return this;
    }

    @NotNull
    @Override
    public SharedResizeLayoutPanel addResizeHandler(@NotNull final Runnable handler) {
        // Each call registers one more listener, and earlier ones stay, so calling this twice runs
        // two handlers on every resize; the event itself is not passed on.
        this.widget.addResizeHandler(new ResizeHandler() {
            @Override
            public void onResize(ResizeEvent event) {
                handler.run();
            }
        });
        return this;
    }
}
