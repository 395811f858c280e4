package com.cydevia.alm.tracker.web.internal.server.layout;

import com.cydevia.alm.portal.web.shared.layouts.sections.PanelSection;
import com.cydevia.alm.tracker.web.internal.server.NotificationRenderer;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.portal.shared.Styles;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.Collection;

public class PanelSectionLayouter implements IServerLayouter<PanelSection> {
          
    @Override
    public void render(final PanelSection section, IHTMLBuilder builder, IServerLayoutClient client) {
        // Uses the section description as the panel title; the field table goes between the panel
        // start and end.
        NotificationRenderer.getInstance().renderPanelStart(section.getDescription(), builder);
        renderFieldList(builder, section.getFields(), client);
        NotificationRenderer.getInstance().renderPanelEnd(builder);
        
    }
    
    /**
     * Writes one row per field: a right-aligned, non-wrapping label followed by the localized
     * colon, then a bold value cell filling the remaining width. An empty collection still writes
     * an empty table.
     */
    public static void renderFieldList(IHTMLBuilder builder, Collection<String> fields, IServerLayoutClient client) {
        builder.appendTable("0", "1", null, "width:100%;border-collapse:collapse");
        for (String field : fields) {
            builder.appendElementStart("tr", null, null, null);
            builder.appendElementStart("td", null, "text-align:right;white-space:nowrap;" + Styles.FIELD_DATA_STYLE, "valign='top'");
            String label = client.getFieldLabel(field);
            builder.appendText(label);
            builder.appendText(Localization.getString("definition.colon"));
            builder.appendElementEnd("td");
            builder.appendElementStart("td", "print-bold", "font-weight:bold;width:100%;" + Styles.FIELD_DATA_STYLE, "valign='top'");
            // Passes false as the last argument, while the other layouters here pass true.
            client.renderField(builder, field, false);
            builder.appendElementEnd("td");
            builder.appendElementEnd("tr");
        }
        builder.appendElementEnd("table");
    }
    
}
