/*
 * Renders one reusable button that opens the activation URL in a new window; render enables and
 * draws the button and then records the URL from the macro's ActivationData, which the click
 * handler reads only when clicked.
 */
package com.cydevia.alm.ui.shared.wiki;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WMRReactivateCydevia extends DefaultWikiMacroRenderer {

    @NotNull
    private WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));

    public WMRReactivateCydevia() {
    }

    @NotNull
    private JButton button = new JButton(Localization.getString("administration.license.button.reactivateCydevia"), null,
            Localization.getString("administration.license.button.reactivateCydevia.tooltip"), new IJSEventHandler() {
                // Reads the field at click time, so it opens the URL from the most recent render,
                // which may be null.
                public void handleEvent(Event event, Node node) {
                    JSUtil.openInNewWindow(activationUrl);
                }
            }, false, null);

    @Nullable
    private String activationUrl;

    @Override
    public void render(IHTMLBuilder builder, WikiMacro macro) {
        
        button.setEnabled(true);
        // The same button instance is registered and rendered again on every call.
        builder.getParentWidget().registerChild(button);
        button.render(builder);

        // macro.data must be an ActivationData; another type throws ClassCastException and null
        // throws NullPointerException here.
        activationUrl = ((ActivationData) macro.data).activationUrl;
    }

}
