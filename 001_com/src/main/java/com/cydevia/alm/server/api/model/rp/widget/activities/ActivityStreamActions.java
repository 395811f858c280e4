/*
 * Handles the two client actions of an activity stream widget, each encoded in the action id.
 * "filter:<mainDivId> <filter>" re-renders the div's content through generated JavaScript.
 * "showMore:<count>filter:<filter>" replaces the widget with a larger rendering. Subclasses supply
 * only the HTML, through getHtmlForFilter and getHtmlForShowMore.
 */
package com.cydevia.alm.server.api.model.rp.widget.activities;

import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetActionContext;

import org.jetbrains.annotations.NotNull;

public abstract class ActivityStreamActions {

    public static final String showMoreActionPrefix = "showMore:";
    public static final String filterActionPrefix = "filter:";

    /**
     * Example: "filter:ab12 author:x" gives mainDivId "ab12" and filter "author:x". Without a
     * space after the id, or with an empty id (index 0), nothing is executed.
     */
    public void filter(@NotNull RichPageWidgetActionContext context) {
        String actionId = context.actionId();
        actionId = actionId.substring(filterActionPrefix.length());
        int index = actionId.indexOf(' ');
        if (index > 0) {
            String mainDivId = actionId.substring(0, index);
            // The div id is pasted both into a JavaScript string literal and into function names
            // (colapse<id>, hideProgress_<id>), so it is limited to identifier characters.
            if (!isIdentifierPart(mainDivId)) {
                return;
            }
            String filter = actionId.substring(index + 1).trim();
            String html = getHtmlForFilter(mainDivId, filter);
            // The script replaces the innerHTML of the div's second child, then calls the two
            // per-widget functions, which must already exist on the page under those exact names.
            String getContent = "var mainDiv = document.getElementById('" + mainDivId + "');"
                                + "mainDiv.children[1].innerHTML = '" + escapeJavaScriptString(html) + "';"
                                + "colapse" + mainDivId + "();"
                                + "hideProgress_" + mainDivId + "();";

            context.executeJavaScript(getContent);

        }
    }

    /**
     * Example: "showMore:2filter:x" gives count text "2" and filter "x". The count is the text
     * between the two prefixes, and the filter is everything after "filter:".
     */
    public void showMore(@NotNull RichPageWidgetActionContext context) {
        int filterIndex = context.actionId().indexOf(filterActionPrefix);
        String showMoreCountString = context.actionId().substring(showMoreActionPrefix.length(), filterIndex);
        String filter = context.actionId().substring(filterIndex + filterActionPrefix.length(), context.actionId().length());
        int showMoreCount = 1;
        try {
            // A non-numeric count leaves the default of 1 in place instead of failing the action.
            showMoreCount = Integer.parseInt(showMoreCountString);
        } catch (NumberFormatException e) {
            // DO NOTHING
        }
        context.replaceWithHtml(getHtmlForShowMore(showMoreCount, filter));
    }

    /**
     * Accepts only ASCII letters, digits, '_' and '$'. An empty string passes, but filter never
     * calls it with one.
     */
    private static boolean isIdentifierPart(@NotNull String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '$')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Escapes the rendered HTML for a single-quoted JavaScript literal. Quotes and backslashes
     * cannot end the literal, raw line breaks and U+2028/U+2029 (JavaScript line terminators)
     * become escapes, and '/' becomes "\/". Example: it's becomes it\'s.
     */
    @NotNull
    private static String escapeJavaScriptString(@NotNull String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\':
                sb.append("\\\\");
                break;
            case '\'':
                sb.append("\\'");
                break;
            case '"':
                sb.append("\\\"");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\u2028':
                sb.append("\\u2028");
                break;
            case '\u2029':
                sb.append("\\u2029");
                break;
            case '/':
                sb.append("\\/");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @NotNull
    protected abstract String getHtmlForFilter(@NotNull String mainDivId, @NotNull String filter);

    @NotNull
    protected abstract String getHtmlForShowMore(int showMoreCount, @NotNull String filter);

}
