/*
 * Shows a page-wide progress popup with a glass layer while RPC callbacks registered with the
 * delegate are pending, or while progress has been requested through the delegate. The popup's
 * content, a loader with a label and an image, is rendered once in the constructor. Callback
 * registration and progress requests are passed to the delegate, which calls update; updateImpl
 * then shows and centres the popup or hides it to match the delegate's state.
 */
package com.cydevia.alm.client.widget.composite;

import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.ui.client.rpc.RPCAwareWidgetDelegate;
import com.cydevia.alm.ui.client.rpc.RPCCallbackBase;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.PageProgressLoader;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientRpcPopupPanel implements SharedRpcPopupPanel {

    @NotNull
    private CydeviaPopupPanel popupPanel;

    private RPCAwareWidgetDelegate delegate = new RPCAwareWidgetDelegate() {
        @Override
        protected void update() {
            updateImpl();
        }
    };

    public ClientRpcPopupPanel(@Nullable String label) {
        this.popupPanel = new CydeviaPopupPanel(false, true);
        this.popupPanel.setStylePrimaryName("cydevia-RpcPopupPanel");
        this.popupPanel.setGlassEnabled(true);
        this.popupPanel.setGlassStyleName("cydevia-RpcPopupPanel-Glass");
        // The glass and the panel each take a fresh index from the popup window counter, the glass
        // first.
        this.popupPanel.getGlassElement().getStyle().setZIndex(JSPopupWindow.getNextIndex());
        this.popupPanel.getElement().getStyle().setZIndex(JSPopupWindow.getNextIndex());
        if (label == null) {
            // A null label is replaced by the localized default loading text.
            label = Localization.getString("definition.loadingBig");
        }
        IHTMLBuilder html = new HTMLBuilder();
        PageProgressLoader.render(html, label, "/cydevia/ria/images/progress.gif");
        // Setting the panel's inner HTML replaces any content it had before.
        this.popupPanel.getElement().setInnerHTML(html.toString());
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

    private void updateImpl() {
        if (this.delegate.isProgressShown()) {
            this.popupPanel.show();
            // Centring after showing places the popup in the middle of the window.
            this.popupPanel.center();
        } else {
            this.popupPanel.hide();
        }
    }

    @Override
    public void showProgress() {
        this.delegate.showProgress();
    }

    @Override
    public void hideProgress() {
        this.delegate.hideProgress();
    }
}
