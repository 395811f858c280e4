package com.cydevia.alm.tracker.web.internal.server.layout;

import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.HorizontalSection;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class HorizontalSectionLayouter implements IServerLayouter<HorizontalSection> {
    /**
     * Static fragment caches filled by the first constructor call. render reads them, so an
     * instance must have been constructed first.
     */
    private static String beginHtmlTableAndRow;
    private static String beginHtmlColumn;
    private static String fakeTDwith100Width;
    
    protected HorizontalSectionLayouter() {
        prepareCachedHTMLParts();
    }
    
    @Override
    public void render(HorizontalSection section, IHTMLBuilder builder, IServerLayoutClient client) {
        builder.appendHTML(beginHtmlTableAndRow);
        for (ILayoutSection layout : section.getRows()) {
            // Empty children are skipped completely, so they leave no empty cell behind.
            if (!layout.isEmpty()) {
                builder.appendHTML(beginHtmlColumn);
                ServerLayouterFactory.getInstance().render(layout, builder, client);
                builder.appendHTML("</td>");
            }
        }
        // Without justification, a 100%-wide filler cell takes the spare width and the children
        // stay at their natural widths. With justification, the children share the full table
        // width between them.
        if (!section.isJustify()) {
            builder.appendHTML(fakeTDwith100Width);            
        }
        builder.appendHTML("</tr></table>");
    }
    
    /*
     * Builds the shared HTML fragments once and caches them in static fields.
     */
    private static void prepareCachedHTMLParts() {
        if (beginHtmlTableAndRow == null) {
            HTMLBuilder builder = new HTMLBuilder();
            builder.appendTable("0", "0", null, "width:100%;");
            builder.appendHTML("<tr>");
            beginHtmlTableAndRow = builder.toString();
            // Clearing between fragments keeps each cached string limited to its own markup.
            builder.clear();
            builder.appendCellStart(null, null, null, "top", null, null);
            beginHtmlColumn = builder.toString();
            builder.clear();
            builder.appendElementStart("td", null, "width:100%;", null);
            builder.appendHTML("</td>");
            fakeTDwith100Width = builder.toString();
        }       
    }
    
}
