/*
 * Renders an extension section as a preview panel titled with the section's escaped label
 * attribute, with a widget created from the section's extension type as its content. Before the
 * panel renders it, the widget is registered with the form and given the displayed URIs, the
 * section's attributes and data, the table iterator, the edit and bulk modes, and the form.
 */
package com.cydevia.alm.tracker.web.js.internal.forms.layout;

import com.cydevia.alm.portal.web.shared.layouts.sections.ExtensionSection;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionWidget;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.Set;

public class ExtensionSectionLayouter implements IJSLayouter<ExtensionSection> {

    @Override
    public void render(ExtensionSection section, IHTMLBuilder builder, ILayoutClient client) {
        if (section.isEmpty()) {
            return;
        }
        // Without attributes the title is an empty string.
        String label = null == section.attributes ? "" : section.attributes.get("label");
        JSPreviewPanel panel = new JSPreviewPanel(HTMLBuilder.escape2(label), true) {
            @Override
            protected String getIconUrl() {
                return "/cydevia/ria/images/fields/extension.png";
            }
        };
        client.registerLayoutClientChild(panel);
        FormExtensionWidget widget = section.extensionEnum.createWidget();
        PreviewForm preview = (PreviewForm) client.getForm();
        preview.registerExtension(widget);
        Set uris = preview.getDisplayedUris();
        widget.setData(uris, section.attributes, section.data);
        widget.setTableIterator(preview.getTableIterator());
        widget.setInEditMode(preview.isEditMode());
        widget.setInBulkMode(preview.isBulkMode());
        widget.setForm(preview);
        panel.setContent(widget);
        panel.render(builder);
    }

    /**
     * Extension sections react to neither required nor visibility changes.
     */
    @Override
    public void requiredChanged(ExtensionSection section, String fieldId) {
    }

    @Override
    public void visibilityChanged(ExtensionSection section, String fieldId) {
    }
}
