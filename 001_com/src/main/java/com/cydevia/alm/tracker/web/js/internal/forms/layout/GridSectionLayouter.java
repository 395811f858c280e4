/*
 * Renders a grid section as one full-width table per row, with a top-aligned cell per non-empty
 * column, each filled by LayouterFactory through that column's own layouter. The constructor
 * builds the table and cell openings once into static strings, and the stylesheet behind css() is
 * injected on first use. Required and visibility changes are forwarded to every column, empty ones
 * included.
 */
package com.cydevia.alm.tracker.web.js.internal.forms.layout;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.GridSection;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class GridSectionLayouter implements IJSLayouter<GridSection> {

    private static CssBundle CSSB;
    private static String beginHtmlTableAndRow;
    private static String beginHtmlColumn;
    private static String fakeTDwith100Width;

    /**
     * Creates the bundle and injects its stylesheet on the first call only;
     * HorizontalSectionLayouter uses it too.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public interface CSS extends CssResource {
        String FullWidthCss();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("GridSectionLayouter.css")
        CSS css();
    }

    protected GridSectionLayouter() {
        prepareCachedHTMLParts();
    }

    @Override
    public void render(GridSection section, IHTMLBuilder builder, ILayoutClient client) {
        for (GridSection.Row row : section.getRows()) {
            builder.appendHTML(beginHtmlTableAndRow);
            for (ILayoutSection column : row.cols) {
                // Empty columns produce no cell, so a row of two columns with one empty gets a
                // single cell and still the filler below.
                if (!column.isEmpty()) {
                    builder.appendHTML(beginHtmlColumn);
                    LayouterFactory.getInstance().render(column, builder, client);
                    builder.appendHTML("</td>");
                }
            }
            // A trailing filler cell of width 100% takes the spare width so the columns keep their
            // natural widths; a single-column row gets none.
            if (row.cols.size() > 1) {
                builder.appendHTML(fakeTDwith100Width);
            }
            builder.appendHTML("</tr></table>");
        }
    }

    /**
     * Runs on every construction but builds the strings only while the first one is still null.
     */
    private static void prepareCachedHTMLParts() {
        if (beginHtmlTableAndRow == null) {
            HTMLBuilder builder = new HTMLBuilder();
            builder.appendTable("0", "0", css().FullWidthCss(), null);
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
    public void requiredChanged(GridSection section, String fieldId) {
        for (GridSection.Row row : section.getRows()) {
            for (ILayoutSection col : row.cols) {
                LayouterFactory.getInstance().requiredChanged(col, fieldId);
            }
        }
    }

    @Override
    public void visibilityChanged(GridSection section, String fieldId) {
        for (GridSection.Row row : section.getRows()) {
            for (ILayoutSection col : row.cols) {
                LayouterFactory.getInstance().visibilityChanged(col, fieldId);
            }
        }
    }
}
