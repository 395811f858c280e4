/*
 * Builds a complete HTML notification page in the shared builder and returns its text. The page
 * has a start, a full-size table with a main row, a filling row and a footer row, and an end. The
 * main cell holds the title, made of the optional label and the object label supplied by the
 * renderer, then a summary line, and then the fields section written by the field renderer. The
 * renderer, the field renderer and this class all append to the same builder, so the steps must
 * run in this order for the parts to land in the right places.
 */
package com.cydevia.alm.administration.web.server;

import com.cydevia.alm.tracker.web.internal.server.NotificationRenderer;
import com.cydevia.alm.ui.server.IRenderer;
import com.cydevia.portal.server.HTMLBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class NotificationRendererWorker {

    @NotNull
    private final IRenderer renderer;
    @NotNull
    private final HTMLBuilder builder;
    @Nullable
    private final String label;
    private final boolean withLabelPadding;
    private final boolean withLink;
    @NotNull
    private final IFieldsRenderer fieldsRenderer;

    NotificationRendererWorker(
            @Nullable String label,
            boolean withLabelPadding,
            boolean withLink,
            @NotNull IRenderer renderer,
            @NotNull HTMLBuilder builder,
            @NotNull IFieldsRenderer fieldsRenderer) {
        this.label = label;
        this.withLabelPadding = withLabelPadding;
        this.withLink = withLink;
        this.renderer = renderer;
        this.builder = builder;
        this.fieldsRenderer = fieldsRenderer;
    }

    /**
     * The returned text is the whole builder content, including anything appended before this
     * call.
     */
    public String renderContent() {
        NotificationRenderer.getInstance().renderPageStart(builder, NotificationRenderer.RenderMode.NOTIFICATION, null);
        builder.appendTable("0", "0", null, "width:100%;height:100%;");
        renderMainRow();
        renderFillingRow();
        renderFooterRow();
        builder.appendHTML("</table>");
        NotificationRenderer.getInstance().renderPageEnd(builder, false);
        return builder.toString();
    }

    private void renderMainRow() {
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", null, "width:100%;vertical-align:top;padding:10px", null);
        renderMainCell();
        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");
    }

    /**
     * This empty row takes the remaining height of the full-height table, which pushes the footer
     * row to the bottom.
     */
    private void renderFillingRow() {
        builder.appendHTML("<tr>");
        builder.appendCellStart("2", null, null, "top", null, "height:100%;padding:10px;padding-top:0px");
        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");
    }

    private void renderFooterRow() {
        builder.appendHTML("<tr>");
        builder.appendCellStart("2", null, "top", null, null, null);
        NotificationRenderer.getInstance().renderFooter(builder);
        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");
    }

    /**
     * The fields come after the title and summary because every part appends to the same builder.
     */
    private void renderMainCell() {
        renderTitle();
        renderSummary();
        fieldsRenderer.renderFields();
    }

    private void renderTitle() {
        // The optional label and the renderer's label share one bordered title block; the padding
        // flag adds left padding to the renderer label's style so it does not run into the label
        // text.
        builder.appendElementStart("div", null,
                "border-bottom: 4px solid #E1F0FF; font-size: 20px; font-weight: bold; margin: 0 0 20px;", null);
        if (label != null) {
            builder.appendText(label);
        }
        String style = "font-size: 20px; font-weight:bold;";
        if (withLabelPadding) {
            style += ";padding-left:4px";
        }
        // withLink decides whether the object label is rendered as a link; the summary below uses
        // the same flag.
        renderer.renderLabel(style, withLink, null);
        builder.appendHTML("</div>");
    }

    private void renderSummary() {
        builder.appendElementStart("div", null, "font-size: 15px; padding-top: 3px; padding-bottom: 10px;", null);
        renderer.renderTotalRecordsSummary(withLink);
        builder.appendHTML("</div>");
    }
}
