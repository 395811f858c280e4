/*
 * Lays out a section macro as a one-row table inside a full-width div, with one cell per child
 * column macro. Children are walked once: column macros are collected, and every other child is
 * rendered immediately. The table takes the section's width parameter, and each cell takes its own
 * column's width parameter.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the section macro renders the section with columns.
 */
public class WMRSection extends DefaultWikiMacroRenderer {

    public void render(IHTMLBuilder builder, WikiMacro macro) {
        String param = WikiEditHelper.createIDParamStr(builder, "macro", macro
                .createParamsMap());
        builder.appendElementStart("div", null, "width: 100%;", param);
        // This must run before renderTableStart, because it writes non-column children straight
        // into the builder. Run there, they land in the div ahead of the table. Moved later, they
        // would fall inside the table before the first row.
        List<WikiMacro> columns = filterColumns(builder, macro);
        renderTableStart(builder, macro, param);
        for (WikiMacro wikiMacro : columns) {
            renderColumn(builder, wikiMacro);
        }
        builder.appendHTML("</tr></table>");
        builder.appendHTML("</div>");
    }

    private void renderColumn(IHTMLBuilder builder, WikiMacro column) {
        Map<String, String> params = column.parseParametersAsNamed();
        // Every cell has 10px padding and no border. For example, width=30% adds width: 30%; to
        // this style.
        String style = "border: 0px none; padding: 10px;";
        if (params != null) {
            String width = params.get("width");
            if (width != null) {
                style += "width: " + width + ";";
            }
        }

        builder.appendElementStart("td", null, style, WikiEditHelper
                .createIDParamStr(builder, "macro", column.createParamsMap()));
        column.renderChildren(builder);
        // The empty edit paragraph from WikiPage follows the column's children inside the cell.
        WikiPage.appendEmptyParagraphForEdit(builder);
        builder.appendHTML("</td>");
    }

    private List<WikiMacro> filterColumns(IHTMLBuilder builder, WikiMacro macro) {
        List<WikiMacro> columns = new ArrayList<WikiMacro>();
        List<WikiNode> children = macro.getChildren();
        for (WikiNode wikiNode : children) {
            if (wikiNode instanceof WikiMacro) {
                WikiMacro childMacro = (WikiMacro) wikiNode;
                // Only macros named column become cells; other macros and text are rendered in
                // place.
                if ("column".equals(childMacro.getName())) {
                    columns.add(childMacro);
                    continue;
                }
            }
            wikiNode.render(builder);
        }
        return columns;
    }

    private void renderTableStart(IHTMLBuilder builder, WikiMacro macro, String param) {
        Map<String, String> params = macro.parseParametersAsNamed();
        String style = null;
        if (params != null) {
            String width = params.get("width");
            if (width != null) {
                style = "width: " + width + ";";
            }
        }
        // The table gets the same edit ID attributes as the outer div. Its style stays null when
        // no width is given.
        builder.appendElementStart("table", null, style, param);
        builder.appendHTML("<tr>");
    }
}
