/*
 * Renders a panel section as a preview panel titled with the section's description. The panel
 * holds a value list of the widgets the client has for the section's fields. Required-state
 * changes go to that value list, and visibility changes are ignored.
 */
package com.cydevia.alm.tracker.web.js.internal.forms.layout;

import com.cydevia.alm.portal.web.shared.layouts.sections.PanelSection;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class PanelSectionLayouter implements IJSLayouter<PanelSection> {

    /**
     * Built in render. requiredChanged reads it, so render must run on this instance first.
     */
    AbstractFormLayouter.MyValueList subFieldList;
    private JSPreviewPanel panel;

    public void render(PanelSection section, IHTMLBuilder builder, ILayoutClient client) {
        this.panel = new JSPreviewPanel(section.getDescription(), true) {
            @Override
            protected String getIconUrl() {
                return "/cydevia/ria/images/fields/generic.png";
            }
        };
        // The panel is registered with the client even when no field ends up rendered.
        client.registerLayoutClientChild(panel);

        boolean somethingToRender = false;
        subFieldList = new AbstractFormLayouter.MyValueList(client.getForm(), null);
        panel.setContent(subFieldList);
        for (String fieldId : section.getFields()) {
            // Fields the client has no widget for are skipped, so they add nothing to the list.
            if (client.hasWidgetForField(fieldId)) {
                IHTMLJsWidget widget = client.getWidgetForField(fieldId);
                subFieldList.addWidget(widget);
                somethingToRender = true;
            }
        }

        // When no field has a widget, nothing is written to the builder.
        if (somethingToRender) {
            panel.setContent(subFieldList);
            panel.render(builder);
        }
    }

    @Override
    public void requiredChanged(PanelSection section, String fieldId) {
        // Only fields held in this panel's list are passed on; other field ids are ignored.
        if (this.subFieldList.getFieldContainer(fieldId) != null) {
            this.subFieldList.requiredChanged(fieldId);
        }
    }

    @Override
    public void visibilityChanged(PanelSection section, String fieldId) {
        // no handling needed
    }
}
