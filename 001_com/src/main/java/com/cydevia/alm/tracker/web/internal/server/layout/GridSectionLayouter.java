package com.cydevia.alm.tracker.web.internal.server.layout;

import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.GridSection;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class GridSectionLayouter implements IServerLayouter<GridSection> {
    /**
     * Static fragment caches. They are filled by the first constructor call and read by render, so
     * render depends on an instance having been constructed.
     */
    private static String beginHtmlTableAndRow;
    private static String beginHtmlColumn;
    private static String fakeTDwith100Width;
    
    protected GridSectionLayouter() {
        // The null check inside makes this a one-time build; later instances reuse the same
        // strings.
        prepareCachedHTMLParts();
    }
    
    @Override
    public void render(GridSection section, IHTMLBuilder builder, IServerLayoutClient client) {
        for (GridSection.Row row : section.getRows()) {
            builder.appendHTML(beginHtmlTableAndRow);
            for (ILayoutSection col : row.cols) {
                if (!col.isEmpty()) {
                    builder.appendHTML(beginHtmlColumn);
                    // Nested sections go back through the factory, which picks the layouter that
                    // matches the column's section type, so grids can contain any section kind.
                    ServerLayouterFactory.getInstance().render(col, builder, client);
                    builder.appendHTML("</td>");
                }
            }
            // The count includes empty columns. For example, a row with two columns, one of them
            // empty, still gets the filler cell after its one rendered cell. The 100%-wide filler
            // takes up the spare width so that the real columns keep their natural size and stay
            // on the left.
            if (row.cols.size() > 1) {
                builder.appendHTML(fakeTDwith100Width);
            }
            builder.appendHTML("</tr></table>");
        }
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
            // Clears the builder so that each cached fragment holds only its own markup.
            builder.clear();
            builder.appendCellStart(null, null, null, "top", null, null);
            beginHtmlColumn = builder.toString();
            builder.clear();
            builder.appendElementStart("td", null, "width:100%", null);
            builder.appendHTML("</td>");
            fakeTDwith100Width = builder.toString();
        }
    }
}
