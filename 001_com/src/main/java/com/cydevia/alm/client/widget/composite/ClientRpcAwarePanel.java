/*
 * Holds one content widget in a container and swaps it for a progress placeholder while RPC calls
 * are pending or progress has been forced on. The delegate tracks registered RPC callbacks and
 * calls update, which turns its state into show or hide. The content is kept in a field while the
 * placeholder is up, so setContent can run at any time, and hide puts back the most recent
 * content. The placeholder's HTML is built from the style, background and label set at the moment
 * it appears.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelStyle;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.client.rpc.RPCAwareWidgetDelegate;
import com.cydevia.alm.ui.client.rpc.RPCCallbackBase;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientRpcAwarePanel extends AbstractClientWidget<SharedRpcAwarePanel> implements SharedRpcAwarePanel,
        ClientWidget<SharedRpcAwarePanel> {
    private final SimplePanel container = new SimplePanel();
    /**
     * When true, the placeholder is stretched to the content's current height if that is taller
     * than the style's own height.
     */
    private boolean useContentHeight;
    private Widget widget;
    private HTML progressWidget;
    private SharedRpcAwarePanelStyle style = SharedRpcAwarePanelStyle.Normal;
    private SharedRpcAwarePanelBackground background = SharedRpcAwarePanelBackground.Grey;
    @Nullable
    private String label;
    /**
     * Set by showProgress and cleared by hideProgress; keeps the placeholder up even when the
     * delegate has no pending callbacks.
     */
    private boolean progressForced;

    public ClientRpcAwarePanel() {
        super();
        this.container.setStylePrimaryName("cydevia-RpcPanel-Container");
    }

    private final RPCAwareWidgetDelegate delegate = new RPCAwareWidgetDelegate() {

        @Override
        protected void update() {
            // JavaScript exceptions raised while swapping widgets are caught and dropped, so they
            // do not reach the delegate.
            try {
                if (isProgressShown()) {
                    ClientRpcAwarePanel.this.show();
                } else {
                    ClientRpcAwarePanel.this.hide();
                }
            } catch (JavaScriptException e) {
            }
        }

        @Override
        public boolean isProgressShown() {
            // Progress counts as shown when either the delegate's own state or the forced flag
            // asks for it.
            if (!super.isProgressShown() && !progressForced) {
                return false;
            } else {
                return true;
            }
        }

    };

    private void show() {
        // The placeholder is built only if none is shown; hide discards it, so each new showing
        // renders current style, background and label.
        if (this.progressWidget == null) {
            IHTMLBuilder builder = (IHTMLBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
            style.render(builder, this.background, this.label);
            this.progressWidget = new HTML(builder.toString());
            this.progressWidget.setStylePrimaryName("cydevia-RpcPanel-Progress");
        }
        if (this.widget != null) {
            if (this.useContentHeight) {
                // Content height is read before the content is removed, while it still has a
                // layout. Example: content at 300 px with a style height of 200 gives a 300 px
                // placeholder.
                int objHeight = this.widget.getOffsetHeight();
                if (objHeight > style.height()) {
                    this.progressWidget.setHeight("" + objHeight + "px");
                }
            }
            this.container.remove(this.widget);
        }
        this.container.setWidget(this.progressWidget);
    }

    private void hide() {
        // Drops the placeholder so the next show rebuilds it; the container then gets the content
        // back, which may be null.
        if (this.progressWidget != null) {
            this.container.remove(this.progressWidget);
            this.progressWidget = null;
        }
        this.container.setWidget(this.widget);
    }

    @Override
    public void registerCallback(@NotNull RPCCallbackBase callback, boolean cancelPrevious) {
        this.delegate.registerCallback(callback, cancelPrevious);
    }

    @Override
    public void unRegisterCallback(@NotNull RPCCallbackBase callback) {
        this.delegate.unRegisterCallback(callback);
    }

    @Override
    public void cancelAllRegisteredCallbacks() {
        this.delegate.cancelAllRegisteredCallbacks();
    }

    @NotNull
    @Override
    public Widget getGwtWidget() {
        return this.container;
    }

    @Override
    @NotNull
    public SharedRpcAwarePanel setContent(@Nullable SharedWidget<?> content) {
        setContentGwtWidget(content != null ? getGwtWidget(content) : null);
        return this;
    }

    protected void setContentGwtWidget(@Nullable Widget widget) {
        this.widget = widget;
        // While progress is shown the new content is only stored; hide places it into the
        // container later.
        if (!this.delegate.isProgressShown()) {
            this.container.setWidget(widget);
        }
    }

    @NotNull
    @Override
    public SharedRpcAwarePanel setUseContentHeight(boolean value) {
        this.useContentHeight = value;
        return this;
    }

    @NotNull
    @Override
    public SharedRpcAwarePanel setPanelStyle(@NotNull SharedRpcAwarePanelStyle style) {
        this.style = style;
        return this;
    }

    @Override
    @NotNull
    public SharedRpcAwarePanel setPanelBackground(@NotNull SharedRpcAwarePanelBackground background) {
        this.background = background;
        return this;
    }

    @Override
    public void showProgress() {
        this.progressForced = true;
        this.show();
    }

    @Override
    public void hideProgress() {
        this.progressForced = false;
        // Forced progress ends here, but the placeholder stays while the delegate still reports
        // progress, for example while RPC callbacks are pending.
        if (!this.delegate.isProgressShown())
            this.hide();
    }

    @Override
    public void hideProgressLater(int timeoutMillis) {
        // The hide is deferred by the timer, and it still keeps the placeholder if the delegate
        // reports progress when the timer fires.
        new CydeviaTimer() {
            @Override
            public void run() {
                hideProgress();
            }
        }.schedule(timeoutMillis);
    }

    @Override
    @NotNull
    public SharedRpcAwarePanel setLabel(@Nullable String label) {
        this.label = label;
        return this;
    }
}
