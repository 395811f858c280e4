/*
 * Renders up to five child widgets into a full-size table arranged by position: an optional top
 * row, a middle row holding any left, middle and right cells in that order, and an optional bottom
 * row. layout finds each position in the layout data with findChildForPosition and uses that index
 * into children. It renders each child through renderChildCell, which wraps the child in a td.
 * Each call takes a table id from a counter shared by all instances and keeps it in the field id.
 */
package com.cydevia.reina.web.shared.layouts;

import com.cydevia.reina.web.shared.html.HTMLConst;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLWidget;

/**
 * BorderLayout class
 */
public class BorderLayout implements IHTMLCompositeLayout {

    public final static String POSITION_TOP = "top";
    public final static String POSITION_BOTTOM = "bottom";
    public final static String POSITION_LEFT = "left";
    public final static String POSITION_RIGHT = "right";
    public final static String POSITION_MIDDLE = "middle";

    public static class Data implements IHTMLCompositeLayout.IData {
        public String position;
        public String className;
        public String style;

        public Data(String position) {
            this.position = position;
        }

        public Data(String position, String className, String style) {
            this.position = position;
            this.className = className;
            this.style = style;
        }
    }

    private String className;
    private String style;
    private boolean visible = true;
    /**
     * Shared by every BorderLayout and only ever incremented, once per layout call.
     */
    private static int counter = 0;
    protected String id;

    public BorderLayout(String className, String style) {
        this.className = className;
        this.style = style;
    }

    /**
     * looking for a children for specified position
     *
     * @param layoutData layout data params
     * @param position   position
     * @return index in layoutData or -1. if it was not found
     */
    private int findChildForPosition(Object[] layoutData, String position) {
        // Returns the first match, so a later duplicate position is ignored. Null elements are
        // skipped, but any other element is cast to BorderLayout.Data, so layout data of another
        // IData type throws ClassCastException.
        for (int i = 0; i < layoutData.length; i++) {
            BorderLayout.Data data = (BorderLayout.Data) layoutData[i];
            if (data != null && position.equals(data.position)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * renders child into table cell
     *
     * @param builder    builder
     * @param child      child widget to render
     * @param layoutData layout data
     * @param colSpan    column span for child (specified only if greater than 1)
     */
    protected void renderChildCell(
            IHTMLBuilder builder,
            IHTMLWidget child,
            Object layoutData,
            int colSpan) {
        // render embedded one
        String params = "";

        // Only spans above one are written; 0 and 1 leave params empty.
        if (colSpan > 1) {
            params = "colSpan = \"" + colSpan + "\"";
        }

        // Null or non-Data layout data leaves class and style null, so the cell has neither.
        String className = layoutData instanceof Data ? ((Data) layoutData).className : null;
        String style = layoutData instanceof Data ? ((Data) layoutData).style : null;

        builder.appendElementStart(HTMLConst.TD, className, style, params);
        child.render(builder);
        builder.appendElementEnd(HTMLConst.TD);
    }

    @Override
    public String layout(IHTMLBuilder builder, IHTMLWidget[] children, IHTMLCompositeLayout.IData[] layoutData) {
        int lefIndex;
        int middleIndex;
        int rightIndex;
        int colSpan;
        int topIndex;
        int bottomIndex;

        // Incremented before use, so the first table gets BL_1.
        counter++;
        id = "BL_" + counter;

        // Visibility is read here, so setVisible must be called before layout to have any effect.
        // The table always gets width and height of 100%, and the caller's style follows those
        // defaults.
        builder.appendElementStart(HTMLConst.TABLE, className,
                (visible ? "" : "display:none;") + "width:100%;height:100%;" + (style == null ? "" : style),
                "cellPadding=\"0\" cellSpacing=\"0\" id=\"" + id + "\"");

        lefIndex = findChildForPosition(layoutData, POSITION_LEFT);
        middleIndex = findChildForPosition(layoutData, POSITION_MIDDLE);
        rightIndex = findChildForPosition(layoutData, POSITION_RIGHT);

        // Counts the middle-row cells so the top and bottom cells can span them. With left and
        // right present colSpan is 2, and the top cell gets colSpan = "2"; with one middle cell it
        // is 1 and no span is written.
        colSpan = 0;
        if (lefIndex > -1) ++colSpan;
        if (middleIndex > -1) ++colSpan;
        if (rightIndex > -1) ++colSpan;

        // top
        topIndex = findChildForPosition(layoutData, POSITION_TOP);
        // Indexes found in layoutData are used directly on children, so the two arrays must line
        // up and children must be at least as long.
        if (topIndex > -1) {
            builder.appendElementStart(HTMLConst.TR, null, null, null);
            renderChildCell(builder, children[topIndex], layoutData[topIndex], colSpan);
            builder.appendElementEnd(HTMLConst.TR);
        }

        // middle
        if (lefIndex > -1 || middleIndex > -1 || rightIndex > -1) {
            builder.appendElementStart(HTMLConst.TR, null, null, null);

            if (lefIndex > -1) {
                renderChildCell(builder, children[lefIndex], layoutData[lefIndex], 0);
            }

            if (middleIndex > -1) {
                renderChildCell(builder, children[middleIndex], layoutData[middleIndex], 0);
            }

            if (rightIndex > -1) {
                renderChildCell(builder, children[rightIndex], layoutData[rightIndex], 0);
            }
            builder.appendElementEnd(HTMLConst.TR);
        }

        // bottom
        bottomIndex = findChildForPosition(layoutData, POSITION_BOTTOM);
        if (bottomIndex > -1) {
            builder.appendElementStart(HTMLConst.TR, null, null, null);
            renderChildCell(builder, children[bottomIndex], layoutData[bottomIndex], colSpan);
            builder.appendElementEnd(HTMLConst.TR);
        }

        builder.appendElementEnd(HTMLConst.TABLE);

        return id;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
