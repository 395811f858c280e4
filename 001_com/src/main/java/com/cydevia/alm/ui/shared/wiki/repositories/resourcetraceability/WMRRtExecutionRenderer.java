/*
 * Renders the run-configuration wiki macro as a button that opens RtExecutionDialog for the
 * macro's project. The macro's data is cast to RtExecutionMacroData, so it must carry that type.
 * Each click creates a new dialog, which in turn asks the server for fresh configuration. When the
 * project is not configured, the button is disabled and gets an explanatory tooltip. The button is
 * registered with the parent widget before it writes its HTML into the builder.
 */
package com.cydevia.alm.ui.shared.wiki.repositories.resourcetraceability;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

public class WMRRtExecutionRenderer extends DefaultWikiMacroRenderer {

    /**
     * Replaced on every render call; only the most recent button is kept.
     */
    private JButton button;

    @Override
    public void render(IHTMLBuilder builder, WikiMacro macro) {
        RtExecutionMacroData data = (RtExecutionMacroData) macro.data;
        // Final so the click handler can capture it.
        final String projectId = data.getProjectId();

        this.button = new JButton(Localization.getString("administration.resourceTraceability.runConfigButton.label"), null, Localization.getString("administration.resourceTraceability.runConfigButton.label"), new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                new RtExecutionDialog(ClientUiContext.getInstance(), projectId).show(null);
            }
        }, false, null);

        // Every rendered button gets the same fixed element id.
        this.button.setParamaters("id=\"RTExecutionButton\"");
        
        if (!data.isConfigured()) {
            this.button.setDisabled(true);
            this.button.setTooltip(Localization.getString("administration.resourceTraceability.runConfigButton.disabled.tooltip"));
        }
        
        builder.getParentWidget().registerChild(this.button);
        this.button.render(builder);
    }

}
