package com.cydevia.alm.tracker.web.internal.server.layout;

import com.cydevia.alm.portal.web.shared.layouts.sections.ExtensionSection;
import com.cydevia.alm.tracker.web.internal.server.NotificationRenderer;
import com.cydevia.alm.ui.client.forms.extensions.HtmlExtensionData;
import com.cydevia.alm.ui.server.forms.extensions.IFormExtension;
import com.cydevia.alm.ui.server.forms.extensions.impl.FormExtensionsRegistry;
import com.cydevia.alm.ui.server.forms.extensions.impl.IFormGWTExtension;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import org.jetbrains.annotations.NotNull;

public class ExtensionSectionLayouter implements IServerLayouter<ExtensionSection> {

    @Override
    public void render(ExtensionSection section, final IHTMLBuilder builder, IServerLayoutClient client) {
        String extensionId = section.data.getExtensionId();
        IFormExtension extension = FormExtensionsRegistry.getInstance().getExtension(extensionId);
        // An unregistered id or hidden data produces no output, not even the panel frame.
        if (extension != null && !section.data.isHidden()) {
            // When the section has no attributes the panel title is an empty string.
            String label = section.attributes != null ? section.attributes.get("label") : "";
            NotificationRenderer.getInstance().renderPanelStart(label, builder);
            if (extension instanceof IFormGWTExtension) {
                IFormGWTExtension gwtExtension = (IFormGWTExtension) extension;
                renderGwtExtension(builder, gwtExtension, section);
            } else {
                // Any extension that is not GWT-style must carry HtmlExtensionData here, or this
                // cast throws ClassCastException.
                HtmlExtensionData htmlData = (HtmlExtensionData) section.data;
                // The content is added as HTML, not as text, so it goes into the output unescaped.
                builder.appendHTML(htmlData.getRenderedContent());
            }
            NotificationRenderer.getInstance().renderPanelEnd(builder);
        }
    }
    
    private void renderGwtExtension(@NotNull IHTMLBuilder builder, @NotNull IFormGWTExtension gwtExtension, @NotNull ExtensionSection section) {
        // Takes the name used in logging from the extension as a contribution of
        // IFormGWTExtension.
        String name = TxLogger.contributionName(gwtExtension, IFormGWTExtension.class);
        try {
            TxLogger.began(name, "render");
            gwtExtension.render(builder, section.data);
        } finally {
            // In finally so that each began entry gets a matching ended entry, even when the
            // extension's render throws.
            TxLogger.ended(name, "render");
        }
    }
    
}
