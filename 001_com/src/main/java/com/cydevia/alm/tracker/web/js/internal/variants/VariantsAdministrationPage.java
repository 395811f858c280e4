/*
 * An administration page with a titled panel, explanatory text and a button that asks the server
 * to stop the variants server. A click sends a VariantsStopRequest through the universal service.
 * On success, a message that was hidden until then becomes visible; failures are ignored. The same
 * click also fires the parameters-changed callback right after sending the request, without
 * waiting for the reply.
 */
package com.cydevia.alm.tracker.web.js.internal.variants;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VariantsAdministrationPage extends JSPageWidget {

    @NotNull
    private final JSPreviewPanel variantsServerPanel;
    @NotNull
    private final JButton initPVServerButton;
    @NotNull
    private final HTMLTextWidget msg;

    /**
     * Set through setParametersChangedCallback; while it is null, button clicks notify no one.
     */
    @Nullable
    private IJSCallback callback;

    public VariantsAdministrationPage(@NotNull final JSPageWidgetEnum widgetEnum) {
        super(widgetEnum);

        variantsServerPanel = new JSPreviewPanel(Localization.getString("navigation.topic.administration.variantsServer"), true); //$NON-NLS-1$
        variantsServerPanel.hideResizableIcon();
        // Built hidden and always written by render; only a successful server reply makes it
        // visible.
        msg = new HTMLTextWidget(Localization.getString("navigation.topic.administration.variants.messageInitialized")); //$NON-NLS-1$
        msg.setVisible(false);
        initPVServerButton = new JButton(Localization.getString("navigation.topic.administration.variants.buttonLabel"), //$NON-NLS-1$
                null, null, new IJSEventHandler() {
                    @Override
                    public void handleEvent(final Event event, final Node target) {
                        // The request is asynchronous, so the lines after this call run before any
                        // reply arrives.
                        ClientUiContext
                            .getInstance()
                            .service().universalService().initialize(new VariantsStopRequest(), new AsyncCallback<VariantsStopRequest>() {

                                @Override
                                public void onFailure(final Throwable caught) {
                                    //Nothing to do
                                }

                                @Override
                                public void onSuccess(final VariantsStopRequest result) {
                                    msg.setVisible(true);
                                }
                            });
                        // Fired for every click, whether the server call later succeeds or fails.
                        if (callback != null) {
                            callback.callBack();
                        }
                    }
                }, false, null);
        // Only the button is registered as a child; the message and the preview panel are written
        // directly in render.
        registerChild(initPVServerButton);

    }

    @Override
    public void render(@NotNull final IHTMLJsBuilder builder) {
        // The first block holds the bold success message above the titled panel; the second,
        // indented block holds the explanation and the button.
        builder.appendElementStart("div", null, "padding: 10px;", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        builder.appendElementStart("b", null, null, null); //$NON-NLS-1$
        msg.render(builder);
        builder.appendElementEnd("b"); //$NON-NLS-1$

        variantsServerPanel.render(builder);
        builder.appendElementEnd("div"); //$NON-NLS-1$
        builder.appendElementStart("div", null, "margin:0px 30px; padding: 0px 10px 0px 10px", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        builder.appendText(Localization.getString("navigation.topic.administration.variants.message")); //$NON-NLS-1$
        builder.appendElementStart("div", null, "margin:15px 0px", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        initPVServerButton.render(builder);
        builder.appendElementEnd("div"); //$NON-NLS-1$
        builder.appendElementEnd("div"); //$NON-NLS-1$
    }

    @Override
    public void setParametersChangedCallback(final IJSCallback callback) {
        this.callback = callback;
    }
}
