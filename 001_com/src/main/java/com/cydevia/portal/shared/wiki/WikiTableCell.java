/*
 * Represents one table cell: it parses its content through WikiMacro until a "|" token and renders
 * it as a th or td element. Its parent is a WikiTableRow, and when the grandparent is a WikiMacro,
 * that macro's named parameters drive the cell's styling. Those parameters decide header
 * treatment, alignment, borders, padding and bold columns, while the cell's own paramsMap supplies
 * height and width. The parse result tells WikiTableRow whether another cell follows.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.HashMap;
import java.util.Map;

public class WikiTableCell extends WikiMacro {
    /**
     * Per-cell height and width, filled by addParam and read only by getStyle.
     */
    private Map<String, String> paramsMap;

    public WikiTableCell() {
        paramsMap = new HashMap<String, String>();
    }

    @Override
    public boolean isTerminationToken(String token, String previous, String next) {
        return "|".equals(token);
    }

    @Override
    public int parse(WikiParser parser) {
        // Sets the macro name and state that WikiMacro.parse starts from before delegating to it.
        name = "table";
        state = 1;
        int result = super.parse(parser);
        return result;
    }

    @Override
    protected int handleDoubleMacroEndTagFinish(WikiParser parser, String token) {
        int result = super.handleDoubleMacroEndTagFinish(parser, token);
        // WikiTableRow keeps adding cells while the result is at most 1 and returns result minus
        // 1. Turning 1 into 3 therefore makes the row stop and return 2 instead of starting
        // another cell.
        if (result == 1) {
            result = 3;
        }
        if (result > 0) {
            // After any positive result the name is cleared, so the finished cell carries no macro
            // name.
            name = null;
        }
        return result;
    }

    @Override
    public String toString() {
        return getChildren().toString();
    }

    public void addParam(String key, String value) {
        paramsMap.put(key, value);
    }

    @Override
    public void render(IHTMLBuilder h) {
        String style = null;
        // Without a row-then-macro parent chain, a td with a null style is written.
        if (parent != null && parent.parent instanceof WikiMacro) {
            WikiMacro table = (WikiMacro) parent.parent;
            Map<String, String> tableParamsMap = table.parseParametersAsNamed();
            // Header is on unless the table sets header=no, and it applies only to cells of the
            // table's first child row. A null parameter map counts as header on.
            boolean header = tableParamsMap == null
                    || !"no".equalsIgnoreCase(tableParamsMap.get("header"));
            header &= table.children != null && table.children.indexOf(parent) == 0;
            style = getStyle(tableParamsMap, header);
            if (header) {
                h.appendElementStart("th", null, style, null);
                renderChildren(h);
                h.appendHTML("</th>");
                return;
            }
        }
        h.appendElementStart("td", null, style, null);
        renderChildren(h);
        h.appendHTML("</td>");
    }

    @Override
    public void renderChildren(IHTMLBuilder h) {
        // Children render into a separate builder first, so an empty or whitespace-only result can
        // be detected and followed by a non-breaking space.
        IHTMLBuilder hb = h.createNewBuilder();
        super.renderChildren(hb);
        String value = hb.toString();
        h.appendHTML(value);
        if (value.trim().isEmpty()) {
            h.appendHTML("&nbsp;");
        }
    }

    private String getStyle(Map<String, String> tableParamsMap, boolean header) {
        String cellHeight = paramsMap.get("height");
        // Height defaults to 12px; width is emitted only when the cell sets one.
        String style = "height: " + (cellHeight != null ? cellHeight : "12px") + ";";
        String cellWidth = paramsMap.get("width");
        if (cellWidth != null) {
            style += "width: " + cellWidth + ";";
        }
        style += "text-align: " + getValue("align", tableParamsMap, "left") + ";";
        style += "vertical-align: " + getValue("valign", tableParamsMap, "top") + ";";
        if (header) {
            style += "font-weight: bold;";
            style += "background-color: #F0F0F0 !important;";
        } else {
            style += "line-height: 18px;";
            if (parent != null && parent.getChildren() != null) {
                String boldCellsStr = null;
                if (tableParamsMap != null) {
                    boldCellsStr = tableParamsMap.get("bold");
                }
                if (boldCellsStr != null) {
                    // Cells are counted from 1 within the row. With bold="1, 3" the first and
                    // third data cells are bold, and entries are trimmed before comparison.
                    int index = 1 + parent.getChildren().indexOf(this);
                    String s = index + "";
                    for (String cellNoStr : boldCellsStr.split(",")) {
                        if (s.equals(cellNoStr.trim())) {
                            style += "font-weight: bold;";
                        }
                    }
                }
            }
        }
        // Borders are drawn unless the table sets border=no, which also lowers the default padding
        // from 5px to 2px.
        boolean border = tableParamsMap == null
                || !"no".equalsIgnoreCase(tableParamsMap.get("border"));
        if (border) {
            style += "border: 1px solid #CCCCCC;";
            style += "padding: " + getValue("padding", tableParamsMap, "5px") + ";";
        } else {
            style += "border-style: none;";
            style += "padding: " + getValue("padding", tableParamsMap, "2px") + ";";
        }
        return style;
    }

    /**
     * Returns the table parameter for key, or defaultValue when the map or the entry is missing.
     */
    private String getValue(String key, Map<String, String> tableParamsMap, String defaultValue) {
        String value = null;
        if (tableParamsMap != null) {
            value = tableParamsMap.get(key);
        }
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    @Override
    public void buildWiki(IWikiBuilder b) {
        // An empty cell writes one space so it still sits between "|" separators. For example,
        // cells a, empty, b give "a| |b".
        if (getChildren().size() > 0) {
            buildWikiForChildren(b);
        } else {
            b.append(' ');
        }
    }

    @Override
    public boolean isBlockNodeContainer() {
        return true;
    }

    @Override
    public boolean ignoreParentTerminationTokens() {
        return false;
    }
}
