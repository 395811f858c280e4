package com.cydevia.alm.tracker.web.internal.server.layout;

import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.VerticalSection;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class VerticalSectionLayouter implements IServerLayouter<VerticalSection> {

    @Override
    public void render(VerticalSection section, IHTMLBuilder builder, IServerLayoutClient client) {
        builder.appendTable("0", "0", null, "width:100%;");
        for (ILayoutSection row : section.getRows()) {
            // Empty children produce no row, so they add no blank vertical space.
            if (!row.isEmpty()) {
                builder.appendHTML("<tr>");                
                // The 2px right padding keeps the content away from whatever sits to the right of
                // this table.
                builder.appendCellStart(null, null, null, "top", null, "padding-right:2px;");
                ServerLayouterFactory.getInstance().render(row, builder, client);
                builder.appendHTML("</td></tr>");
            }
        }
        builder.appendHTML("</table>");
    }
    
}
