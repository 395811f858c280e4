/*
 * Renders a background section as one box that has a label cell and a value cell for each of the
 * section's fields. An anonymous HeaderBox subclass sets how a single widget is drawn. The field
 * names are added as widgets, and box.render writes the result into the shared builder. Labels and
 * values come from the layout client.
 */
package com.cydevia.alm.tracker.web.internal.server.layout;

import com.cydevia.alm.portal.web.shared.layouts.sections.BackgroundSection;
import com.cydevia.portal.shared.forms.HeaderBox;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class BackgroundSectionLayouter implements IServerLayouter<BackgroundSection> {
    
    @Override
    public void render(BackgroundSection section, IHTMLBuilder builder, final IServerLayoutClient client) {
        // Anonymous subclass so that each widget row can call the enclosing method's client, which
        // is why the client parameter is final.
        HeaderBox box = new HeaderBox() {
            @Override
            protected void renderWidget(IHTMLBuilder builder, Object obj) {
                // Widgets are added as field-name strings in the loop below, so the cast holds
                // only as long as nothing else is added to this box.
                String field = (String) obj;
                builder.appendHTML("<tr>");
                // Right-aligned label cell that takes half the row width and does not wrap, so the
                // label sits next to its value.
                builder.appendElementStart("td", null, "padding:0 2px 0 2px;padding-top:7px;padding-bottom=0px;height:23px;text-align:right;vertical-align:top;white-space:nowrap;width:50%;", null);
                builder.appendText(client.getFieldLabel(field));
                builder.appendText(":");
                builder.appendHTML("</td>");
                builder.appendElementStart("td", "print-bold", "padding:0 2px 0 2px;width:100%;white-space:nowrap;padding-bottom:0px;padding-top:7px;height:23px;vertical-align:top;width:50%;", null);
                // The field value is written straight into the same builder, between the opening
                // and closing tags of the value cell.
                client.renderField(builder, field, true);
                builder.appendHTML("</td>");
                builder.appendHTML("</tr>");
            }
        };
        for (String field : section.getFields()) {
            box.addWidget(field);
        }
        box.render(builder);
    }
    
}
