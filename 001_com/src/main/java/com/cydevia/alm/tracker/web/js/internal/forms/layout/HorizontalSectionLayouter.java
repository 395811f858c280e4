/*
 * Renders a horizontal section as a single full-width table row, with one top-aligned cell per
 * non-empty child section, each rendered through LayouterFactory. It shares the grid layouter's
 * stylesheet but keeps its own copy of the cached table and cell fragments, built once on first
 * construction. Required and visibility changes are forwarded to every child.
 */
package com.cydevia.alm.tracker.web.js.internal.forms.layout;

import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.HorizontalSection;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class HorizontalSectionLayouter implements IJSLayouter<HorizontalSection> {
    private static String beginHtmlTableAndRow;
    private static String beginHtmlColumn;
    private static String fakeTDwith100Width;

    protected HorizontalSectionLayouter() {
        prepareCachedHTMLParts();
    }

    @Override
    public void render(HorizontalSection section, IHTMLBuilder builder, ILayoutClient client) {
        builder.appendHTML(beginHtmlTableAndRow);        
        for (ILayoutSection column : section.getRows()) {
            if (!column.isEmpty()) {
                builder.appendHTML(beginHtmlColumn);
                LayouterFactory.getInstance().render(column, builder, client);
                builder.appendHTML("</td>");
            }
        }

        // Unless the section is justified, a 100% width filler cell takes the spare width so the
        // children keep their natural widths; without it, the child cells share the full table
        // width.
        if (!section.isJustify()) {
            builder.appendHTML(fakeTDwith100Width);
        }
        
        builder.appendHTML("</tr></table>");
    }
    
    /**
     * Builds the fragments only while the first is still null, so later instances reuse them.
     */
    private static void prepareCachedHTMLParts() {
        if (beginHtmlTableAndRow == null) {
            HTMLBuilder builder = new HTMLBuilder();
            builder.appendTable("0", "0", GridSectionLayouter.css().FullWidthCss(), null);
            builder.appendHTML("<tr>");
            beginHtmlTableAndRow = builder.toString();
            builder.clear();
            builder.appendCellStart(null, null, null, "top", null, null);
            beginHtmlColumn = builder.toString();
            builder.clear();
            builder.appendElementStart("td", null, "width:100%", null);
            builder.appendHTML("</td>");
            fakeTDwith100Width = builder.toString();
        }    
    }

    @Override
    public void requiredChanged(HorizontalSection section, String fieldId) {
        for (ILayoutSection row : section.getRows()) {
            LayouterFactory.getInstance().requiredChanged(row, fieldId);
        }
    }

    @Override
    public void visibilityChanged(HorizontalSection section, String fieldId) {
        for (ILayoutSection row : section.getRows()) {
            LayouterFactory.getInstance().visibilityChanged(row, fieldId);
        }        
    }
}
