package com.cydevia.alm.tracker.web.internal.server.layout;

import com.cydevia.alm.portal.web.shared.layouts.sections.ComplexFieldSection;
import com.cydevia.alm.tracker.web.internal.server.NotificationRenderer;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class ComplexFieldSectionLayouter implements IServerLayouter<ComplexFieldSection> {
        
    @Override
    public void render(ComplexFieldSection section, final IHTMLBuilder builder, IServerLayoutClient client) {
        final String field = section.getField();
        // Returning early writes no panel at all, so the output has no empty frame for a field
        // that has no content.
        if (section.isEmpty() || client.isEmpty(field)) {
            return;
        }
        // Panel start and end must bracket the field output so that the markup stays balanced.
        NotificationRenderer.getInstance().renderPanelStart(client.getFieldLabel(field), builder);
        client.renderField(builder, field, true);
        NotificationRenderer.getInstance().renderPanelEnd(builder);
    }
}
