/*
 * Builds an HTML table string showing how pairs of matrix model objects link to each other. render
 * sorts the objects of a TrMatrixData into row and column headers, then calls renderCellContent2
 * for every row-column pair. That method turns the two directional link states, and for linked
 * pairs the two suspect states, into indices into the static image tables. All output goes through
 * one IHTMLBuilder, so element start and end calls must stay balanced.
 */
package com.cydevia.portal.server.renderers;

import com.cydevia.alm.tracker.web.internal.shared.matrix.IJSTrMatrixModelObject;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixData;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("nls")
public class TrMatrixRenderer {
    /**
     * Header styles come in pairs: one is picked when isMSIE is true and the other otherwise, and
     * their sizes differ by one pixel.
     */
    private static final String COL_HEADER_STYLE_FF = "border-borrom:1px solid #C0DAEA;border-right:1px solid #C0DAEA;width:18px;vertical-align:top;line-height:10px;text-align:center";
    private static final String COL_HEADER_STYLE_IE = "border-borrom:1px solid #C0DAEA;border-right:1px solid #C0DAEA;width:19px;writing-mode:tb-rl";
    private static final String ROW_HEADER_STYLE_FF = "height:19px;border-bottom:1px solid #C0DAEA;border-right:1px solid #C0DAEA";
    private static final String ROW_HEADER_STYLE_IE = "height:20px;border-bottom:1px solid #C0DAEA;border-right:1px solid #C0DAEA";
    private static final String CELL_STYLE = "background:white;border-bottom:1px solid #C7E4F4;border-right:1px solid #C7E4F4";
    private static final String CONTAINER_STYLE = "border:1px solid #558CB2;background:#E9F3FA;";
    
    /**
     * Returns the whole table markup. For example, 2 row objects and 3 column objects give one
     * header row of 1 empty corner plus 3 column headers, then 2 rows of 1 row header plus 3 cells
     * each.
     */
    public static String render(TrMatrixData matrixData, JSEnumOption role, boolean isMSIE) {
        List rowInstances = new ArrayList();
        List colInstances = new ArrayList();
        // An object whose URI is in both rowUris and columnUris appears on both axes. Any object
        // not in rowUris becomes a column only, including objects listed in neither set.
        for (Object element : matrixData.data) {
            IJSTrMatrixModelObject jsPassScreeningItem = (IJSTrMatrixModelObject) element;
            if (matrixData.rowUris.contains(jsPassScreeningItem.getUri())
                    && matrixData.columnUris.contains(jsPassScreeningItem.getUri())) {
                rowInstances.add(jsPassScreeningItem);
                colInstances.add(jsPassScreeningItem);
            } else if (matrixData.rowUris.contains(jsPassScreeningItem.getUri())) {
                rowInstances.add(jsPassScreeningItem);
            } else {
                colInstances.add(jsPassScreeningItem);
            }
        }
        IHTMLBuilder builder = new HTMLBuilder();

        builder.appendTable("0", "1", null, CONTAINER_STYLE);
        builder.appendElementStart("tr", null, null, null);
        // The empty top-left corner cell keeps the column headers above the cells rather than
        // above the row headers.
        builder.appendElementStart("td", null, isMSIE ? COL_HEADER_STYLE_IE
                : COL_HEADER_STYLE_FF, null);
        builder.appendElementEnd("td");
        for (IJSTrMatrixModelObject colInst : (List<IJSTrMatrixModelObject>) colInstances) {
            builder.appendElementStart("td", null, isMSIE ? COL_HEADER_STYLE_IE
                    : COL_HEADER_STYLE_FF, null);
            colInst.renderVertical(builder, isMSIE, false);
            builder.appendElementEnd("td");
        }
        builder.appendElementEnd("tr");
        // Each row draws its header and then one cell per column in the same order as the header
        // row, so cells stay aligned under their column headers.
        for (IJSTrMatrixModelObject rowInst : (List<IJSTrMatrixModelObject>) rowInstances) {
            builder.appendElementStart("tr", null, null, null);
            builder.appendElementStart("td", null, isMSIE ? ROW_HEADER_STYLE_IE
                    : ROW_HEADER_STYLE_FF, null);
            rowInst.render(builder, true, true);
            builder.appendElementEnd("td");
            for (IJSTrMatrixModelObject colInst : (List<IJSTrMatrixModelObject>) colInstances) {
                builder.appendElementStart("td", null, CELL_STYLE, null);
                renderCellContent2(builder, rowInst, colInst, role);
                builder.appendElementEnd("td");
            }
            builder.appendElementEnd("tr");
        }
        builder.appendElementEnd("table");

        return builder.toString();
    }
    
    /**
     * Indexed as [column-to-row link state][row-to-column link state], so both states must be 0 to
     * 3 or the lookup throws ArrayIndexOutOfBoundsException. The [0][0] entry is null, so an
     * unlinked pair gets no arrow.
     */
    private static String[][] arrowImages = new String[][] {
        {null,
        "/cydevia/ria/images/tr_matrix/arrow_0_1.gif",
        "/cydevia/ria/images/tr_matrix/arrow_0_2.gif",
        "/cydevia/ria/images/tr_matrix/arrow_0_3.gif"},
        {"/cydevia/ria/images/tr_matrix/arrow_1_0.gif",
        "/cydevia/ria/images/tr_matrix/arrow_1_1.gif",
        "/cydevia/ria/images/tr_matrix/arrow_1_2.gif",
        "/cydevia/ria/images/tr_matrix/arrow_1_3.gif"},
        {"/cydevia/ria/images/tr_matrix/arrow_2_0.gif",
        "/cydevia/ria/images/tr_matrix/arrow_2_1.gif",
        "/cydevia/ria/images/tr_matrix/arrow_2_2.gif",
        "/cydevia/ria/images/tr_matrix/arrow_2_3.gif"},
        {"/cydevia/ria/images/tr_matrix/arrow_3_0.gif",
        "/cydevia/ria/images/tr_matrix/arrow_3_1.gif",
        "/cydevia/ria/images/tr_matrix/arrow_3_2.gif",
        "/cydevia/ria/images/tr_matrix/arrow_3_3.gif"}
    };
    
    /**
     * Overlay markup indexed as [row-to-column suspect state][column-to-row suspect state], each
     * from 0 to 3. The four corner entries are null and add no overlay. Each tag is shifted up
     * 16px so it sits on the 16px arrow drawn just before it.
     */
    private static String[][] suspectImages = new String[][] {
        {null,
        "<img style=\"width:16px;height:16px;position:relative;top:-16px;\" src=\"/cydevia/ria/images/tr_matrix/suspect_0_1.gif\"/>",
        "<img style=\"width:16px;height:16px;position:relative;top:-16px;\" src=\"/cydevia/ria/images/tr_matrix/suspect_0_1.gif\"/>",
        null},
        {"<img style=\"width:16px;height:16px;position:relative;top:-16px;\" src=\"/cydevia/ria/images/tr_matrix/suspect_1_0.gif\"/>",
        "<img style=\"width:16px;height:16px;position:relative;top:-16px;\" src=\"/cydevia/ria/images/tr_matrix/suspect_1_1.gif\"/>",
        "<img style=\"width:16px;height:16px;position:relative;top:-16px;\" src=\"/cydevia/ria/images/tr_matrix/suspect_1_1.gif\"/>",
        "<img style=\"width:16px;height:16px;position:relative;top:-16px;\" src=\"/cydevia/ria/images/tr_matrix/suspect_1_0.gif\"/>"},
        {"<img style=\"width:16px;height:16px;position:relative;top:-16px;\" src=\"/cydevia/ria/images/tr_matrix/suspect_1_0.gif\"/>",
        "<img style=\"width:16px;height:16px;position:relative;top:-16px;\" src=\"/cydevia/ria/images/tr_matrix/suspect_1_1.gif\"/>",
        "<img style=\"width:16px;height:16px;position:relative;top:-16px;\" src=\"/cydevia/ria/images/tr_matrix/suspect_1_1.gif\"/>",
        "<img style=\"width:16px;height:16px;position:relative;top:-16px;\" src=\"/cydevia/ria/images/tr_matrix/suspect_1_0.gif\"/>"},
        {null,
        "<img style=\"width:16px;height:16px;position:relative;top:-16px;\" src=\"/cydevia/ria/images/tr_matrix/suspect_0_1.gif\"/>",
        "<img style=\"width:16px;height:16px;position:relative;top:-16px;\" src=\"/cydevia/ria/images/tr_matrix/suspect_0_1.gif\"/>",
        null}
    };
    
    /**
     * Image for an object's link to itself, indexed by its single link state. States 0 and 2 map
     * to null and leave the cell blank.
     */
    private static String[] cycleArrowImages = new String[] {
        null,
        "/cydevia/ria/images/tr_matrix/cycle_arrow_1.gif",
        null,
        "/cydevia/ria/images/tr_matrix/cycle_arrow_3.gif"
    };

    /**
     * Appends one 16px div for a cell, or nothing when either object is null. The row-to-column
     * state is computed first because both branches need it; the reverse state is computed only
     * for distinct objects.
     */
    public static void renderCellContent2(IHTMLBuilder builder, IJSTrMatrixModelObject rowData, IJSTrMatrixModelObject colData,
            JSEnumOption role) {
        if (rowData != null && colData != null) {
            int rowColLinkState = rowData.getLinkState(colData, role);
            // Diagonal cells, where both sides share a URI, use the one-direction cycle image and
            // carry no title.
            if (rowData.getUri().equals(colData.getUri())) {
                String arrowImg = cycleArrowImages[rowColLinkState];
                builder.appendElementStart("div", null, "width:16px;height:16px;", null);
                if (arrowImg != null) {
                    builder.appendImage(arrowImg, null, null, null);
                }
                builder.appendElementEnd("div");
            } else {
                int colRowLinkState = colData.getLinkState(rowData, role);
                // Example: a row-to-column state of 2 and a column-to-row state of 0 select
                // arrowImages[0][2].
                String arrowImg = arrowImages[colRowLinkState][rowColLinkState];
                // Both labels are escaped before they go into the title attribute.
                String arrowTitle = "title=\"" + escapeAttributeValue(rowData.getLabel()) + "<->"
                        + escapeAttributeValue(colData.getLabel()) + "\"";
                if (arrowImg == null) {
                    builder.appendElementStart("div", null, "width:16px;height:16px;", arrowTitle);
                } else {
                    builder.appendElementStart("div", null, "width:16px;height:16px;", arrowTitle);
                    builder.appendImage(arrowImg, null, null, null);
                    // Suspect states are looked up only when an arrow is drawn, so an unlinked
                    // pair never shows a suspect overlay.
                    int rowColSuspectState = rowData.getSuspectState(colData, role);
                    int colRowSuspectState = colData.getSuspectState(rowData, role);
                    String suspectImg = suspectImages[rowColSuspectState][colRowSuspectState];
                    if (suspectImg != null) {
                        builder.appendHTML(suspectImg);
                    }
                }
                builder.appendElementEnd("div");
            }
        }
    }

    /**
     * Replaces the five characters that could end or break a quoted attribute; for example, a<"b"
     * becomes a&lt;&quot;b&quot;. A null label becomes the text "null" through String.valueOf.
     */
    private static String escapeAttributeValue(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
