/*
 * Renders a vertical section as a one-column table with one row per non-empty child section,
 * drawing each child through LayouterFactory. When at least two rows were drawn by a
 * BackgroundSectionLayouter, it schedules a timed callback. The callback waits until all of those
 * rows are visible and then widens them to the largest field width among them. Required and
 * visibility notifications are forwarded to every row through the factory. The table-start and
 * row-start HTML fragments are built once and cached in static fields.
 */
package com.cydevia.alm.tracker.web.js.internal.forms.layout;

import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.BackgroundSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.VerticalSection;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.ArrayList;
import java.util.List;

public class VerticalSectionLayouter implements IJSLayouter<VerticalSection> {

    /**
     * The static cache is shared by all instances and filled by prepareCachedHTMLParts when the
     * first instance is constructed.
     */
    private static String beginHtmlTableAndColumn;
    private static String beginHtmlRow;

    /**
     * Background rows drawn in this render whose widths are aligned once they are visible.
     */
    private List<BackgroundSection> sectionsToAlign = new ArrayList<BackgroundSection>();
    private IJSCallback alignCallback;
    /**
     * Counts how many times the align callback has run; tryAlign resets it to zero.
     */
    private int alignCallbackTrys;

    protected VerticalSectionLayouter() {
        prepareCachedHTMLParts();
    }

    @Override
    public void render(VerticalSection section, IHTMLBuilder builder, ILayoutClient client) {
        builder.appendHTML(beginHtmlTableAndColumn);
        for (ILayoutSection row : section.getRows()) {
            // Empty rows produce no table row at all.
            if (!row.isEmpty()) {
                builder.appendHTML(beginHtmlRow);
                LayouterFactory.getInstance().render(row, builder, client);
                builder.appendHTML("</td></tr>");

                // The factory's render call just above set the used layouter, so this check has to
                // come after it. Background rows drawn through another layouter are not aligned.
                if (row instanceof BackgroundSection && row.getUsedLayouter() instanceof BackgroundSectionLayouter) {
                    sectionsToAlign.add((BackgroundSection)row);
                }
            }
        }
        builder.appendHTML("</table>");

        tryAlign();
    }

    private void tryAlign() {
        // Alignment only matters when there are at least two sections to match.
        if (sectionsToAlign.size() < 2) {
            return;
        }

        alignCallbackTrys = 0;

        alignCallback = new IJSCallback() {

            @Override
            public void callBack() {
                // The first run happens about 20 ms after render, and a second run is scheduled if
                // the sections are not yet visible. The third run returns at once. So visibility
                // is checked at most twice, and widths are left unchanged if the sections are
                // still hidden.
                ++alignCallbackTrys;
                if (alignCallbackTrys > 2) {
                    return; // give up
                }

                if (!areVisible(sectionsToAlign)) {
                    JSContext.setJSTimeout(alignCallback, 20);
                }
                else {
                    // Widths are applied only when every section is visible, all at once, using
                    // the maximum.
                    applyWidth(sectionsToAlign, getMaxWidth(sectionsToAlign));
                }
            }
        };
        JSContext.setJSTimeout(alignCallback, 20);
    }

    private boolean areVisible(List<BackgroundSection> sectionsToAlign) {
        for (BackgroundSection section : sectionsToAlign) {
            BackgroundSectionLayouter layouter = (BackgroundSectionLayouter)section.getUsedLayouter();
            if (!layouter.isVisible()) {
                return false;
            }
        }
        return true;
    }

    private void applyWidth(List<BackgroundSection> sectionsToAlign, int width) {
        for (BackgroundSection section : sectionsToAlign) {
            BackgroundSectionLayouter layouter = (BackgroundSectionLayouter)section.getUsedLayouter();
            layouter.alignTo(width);
        }
    }

    /**
     * Returns the largest getMaxFieldWidth over the sections, starting from 0. For example, field
     * widths 120 and 180 give 180, which applyWidth then passes to both.
     */
    private int getMaxWidth(List<BackgroundSection> sectionsToAlign) {
        int max = 0;
        for (BackgroundSection backgroundSection : sectionsToAlign) {
            BackgroundSectionLayouter layouter = (BackgroundSectionLayouter)backgroundSection.getUsedLayouter();
            int current = layouter.getMaxFieldWidth();
            if (max < current) {
                max = current;
            }
        }
        return max;
    }

    private static void prepareCachedHTMLParts() {
        // The null check makes the build happen once. The builder is cleared between the two
        // fragments so the row fragment holds only the row and cell start.
        if (beginHtmlTableAndColumn == null) {
            HTMLBuilder builder = new HTMLBuilder();

            builder.appendTable("0", "0", GridSectionLayouter.css().FullWidthCss(), null);
            VerticalSectionLayouter.beginHtmlTableAndColumn = builder.toString();

            builder.clear();
            builder.appendHTML("<tr>");
            // Opens a cell aligned to the top; render closes it with "</td></tr>" after each row.
            builder.appendCellStart(null, null, null, "top", null, null);
            VerticalSectionLayouter.beginHtmlRow = builder.toString();
        }
    }

    @Override
    public void requiredChanged(VerticalSection section, String fieldId) {
        // Every row is notified, including empty rows that were not rendered. The factory drops
        // those because they have no used layouter.
        for (ILayoutSection row : section.getRows()) {
            LayouterFactory.getInstance().requiredChanged(row, fieldId);
        }
    }

    @Override
    public void visibilityChanged(VerticalSection section, String fieldId) {
        for (ILayoutSection row : section.getRows()) {
            LayouterFactory.getInstance().visibilityChanged(row, fieldId);
        }
    }

}
