/*
 * Shows a small loading image inside a given panel while RPC callbacks registered through this
 * widget are pending. Registration and cancellation are forwarded to an RPCAwareWidgetDelegate.
 * The delegate's update hook calls show with isProgressShown, so the image follows the delegate's
 * state. The image is created on first show and then reused for later shows.
 */
package com.cydevia.alm.shared.tracker.query.impl.util;

import com.cydevia.alm.shared.widget.SharedWidgetFactory;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.ui.client.rpc.IRPCAwareWidget;
import com.cydevia.alm.ui.client.rpc.RPCAwareWidgetDelegate;
import com.cydevia.alm.ui.client.rpc.RPCCallbackBase;

import org.jetbrains.annotations.NotNull;

public class ProgressWidget implements IRPCAwareWidget {
    
    public static final String IMAGE = "/cydevia/ria/images/loading16.gif";
    
    public static final String DEBUG_ID = "EnumeratedBubble-ProgressWidget";
    
    private RPCAwareWidgetDelegate delegate;
    private final SharedPanel panel;
    private final SharedWidgetFactory widgetFactory;
    private SharedImage image;

    public ProgressWidget(final @NotNull SharedWidgetFactory widgetFactory, SharedPanel panel) {
        this.widgetFactory = widgetFactory;
        this.panel = panel;
        // The anonymous subclass is the only link from delegate state to the panel: each update
        // maps the delegate's progress flag onto show.
        delegate = new RPCAwareWidgetDelegate() {
            @Override
            protected void update() {
                ProgressWidget.this.show(isProgressShown());
            }};
    }
    
    public void show(boolean show) {
        if (show) {
            // The image is built once, with its debug id, and the same instance is added or
            // removed afterwards.
            if (this.image == null) {
                image = this.widgetFactory.simple().image(IMAGE).ensureDebugId(DEBUG_ID);
            }
            this.panel.add(image);
        } else {
            // Hiding before anything was ever shown does nothing, since no image exists yet.
            if (this.image != null) {
                this.panel.remove(this.image);
            }
        }
    }

    @Override
    public void registerCallback(@NotNull RPCCallbackBase callback, boolean cancelPrevious) {
        delegate.registerCallback(callback, cancelPrevious);
    }

    @Override
    public void unRegisterCallback(@NotNull RPCCallbackBase callback) {
        delegate.unRegisterCallback(callback);
    }

    @Override
    public void cancelAllRegisteredCallbacks() {
        delegate.cancelAllRegisteredCallbacks();
    }

}
