/*
 * Builds an optional link that wraps an optional icon and a label, each in a styled span with an
 * optional title, through an IHTMLBuilder. The shorter overloads add defaults in turn: nowrap
 * true, then target, image style and image tooltip all null. Each ends in the full overload, which
 * writes the markup.
 */
package com.cydevia.reina.web.shared.renderers;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

@Deprecated
public abstract class JSIconLabelTooltipRenderer {

    public static void render(IHTMLBuilder builder, String iconUrl, String label, boolean labelIsHTML,
                              String tooltip, String style, String url, boolean urlTargetBlank) {
        render(builder, iconUrl, label, labelIsHTML, tooltip, style, url, urlTargetBlank, true,
                null);
    }

    public static void render(IHTMLBuilder builder, String iconUrl, String label, boolean labelIsHTML,
                              String tooltip, String style, String url, boolean urlTargetBlank, boolean nowrap,
                              String target) {
        render(builder, iconUrl, label, labelIsHTML, tooltip, style, url, urlTargetBlank, nowrap, target, null);
    }

    public static void render(IHTMLBuilder builder, String iconUrl, String label, boolean labelIsHTML,
                              String tooltip, String style, String url, boolean urlTargetBlank, boolean nowrap,
                              String target, String imgStyle) {
        render(builder, iconUrl, label, labelIsHTML, tooltip, style, url, urlTargetBlank, nowrap, target,
                imgStyle, null);
    }

    public static void render(IHTMLBuilder builder, String iconUrl, String label, boolean labelIsHTML,
                              String tooltip, String style, String url, boolean urlTargetBlank, boolean nowrap,
                              String target, String imgStyle, String tooltipForImage) {
        // When icon, style, tooltip and URL are all empty, the label is written bare with no span
        // or link, so nowrap and the image tooltip have no effect.
        if ((iconUrl == null || iconUrl.length() == 0) && (style == null || style.length() == 0)
                && (tooltip == null || tooltip.length() == 0) && (url == null || url.length() == 0)) {
            if (labelIsHTML) {
                builder.appendHTML(label);
            } else {
                builder.appendText(label);
            }
            return;
        }

        if (nowrap) {
            if (style != null && style.length() != 0) {
                // Example: style "color:red;" with nowrap becomes "white-space:nowrap;color:red;".
                style = "white-space:nowrap;" + style;
            } else {
                style = "white-space:nowrap;";
            }
        }
        if (tooltip != null && tooltip.length() > 0) {
            // From here on, tooltip holds a whole title attribute rather than text; when empty it
            // is passed on unchanged as the span's attribute argument.
            tooltip = "title=\"" + builder.escapeForAttribute(tooltip) + "\"";
        }
        boolean hasIconTooltip = tooltipForImage != null && tooltipForImage.length() > 0;
        if (hasIconTooltip) {
            tooltipForImage = "title=\"" + builder.escapeForAttribute(tooltipForImage) + "\"";
        }
        if (url != null && !url.isEmpty()) {
            // urlTargetBlank wins with "_blank"; otherwise the given target is used, or "_top"
            // when it is null.
            builder.appendHyperlinkStart(url, urlTargetBlank ? "_blank" : target != null ? target : "_top", null, "cursor:pointer;color:black;");
        }
        // Without an image tooltip, one span holds both icon and label. With one, the icon gets
        // its own span carrying the image title, and the label gets a second span below.
        if (!hasIconTooltip) {
            builder.appendElementStart("span", "", style, tooltip);
        }
        if (iconUrl != null && iconUrl.length() > 0) {
            if (hasIconTooltip) {
                builder.appendElementStart("span", "", style, tooltipForImage);
            }
            builder.appendImage(iconUrl, "", "vertical-align:middle;border:0px;margin-right:2px;", null,
                    imgStyle);
            if (hasIconTooltip) {
                builder.appendHTML("</span>");
            }
        }
        if (hasIconTooltip) {
            builder.appendElementStart("span", "", style, tooltip);
        }
        if (labelIsHTML) {
            builder.appendHTML(label);
        } else {
            builder.appendText(label);
        }
        // Closes whichever label span was opened above; every path leaves exactly one span open
        // for this tag, and it must close before the link does.
        builder.appendHTML("</span>");
        if (url != null && !url.isEmpty()) {
            builder.appendHTML("</a>");
        }
    }

}
