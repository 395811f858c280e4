/*
 * Places child widgets into a table row by row, filling up to columnCount columns before it starts
 * a new row. It returns the table id GL_n, taken from a counter shared by all instances. Per-child
 * Data can add a class, a style, extra attributes and a column span that uses up extra columns of
 * the current row. With fillRight, each row ends in an empty full-width cell.
 */
package com.cydevia.reina.web.shared.layouts;

import com.cydevia.reina.web.shared.html.HTMLConst;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLWidget;

public class GridLayout implements IHTMLCompositeLayout {

    public static class Data implements IData {
        public String className;
        public String style;
        public String params;

        @SuppressWarnings("WeakerAccess")
        public int colspan = 0;

        public Data() {
        }

        public Data(String className) {
            this(className, null, null);
        }

        public Data(String className, String style) {
            this(className, style, null);
        }

        public Data(String className, String style, String params) {
            this.className = className;
            this.style = style;
            this.params = params;
        }
    }

    private static int counter = 0;
    private int columnCount = 1;
    private String spacing = "2";
    private String className;
    private String style;
    private boolean visible = true;
    private boolean fillRight;

    public GridLayout(int columnCount, String spacing, String className, String style) {
        this(columnCount, spacing, className, style, true);
    }

    public GridLayout(int columnCount, String spacing, String className, String style, boolean fillRight) {
        this.columnCount = columnCount;
        this.className = className;
        this.style = style;
        this.spacing = spacing;
        this.fillRight = fillRight;
    }

    @Override
    public String layout(IHTMLBuilder builder, IHTMLWidget[] children, IData[] data) {
        counter++;

        int i = 0;
        String idName = "GL_" + counter;
        // Replaces a null table style with an empty string in the field itself, so later calls see
        // "".
        style = style != null ? style : "";
        builder.appendElementStart(HTMLConst.TABLE, className,
                (visible ? "" : "display:none;") + style,
                "cellPadding=\"0\" cellSpacing=\"" + spacing + "\" id=\"" + idName + "\"");
        while (i < children.length) {
            builder.appendElementStart(HTMLConst.TR, null, null, null);
            int c = 0;
            // A row closes when its column count reaches columnCount or the children run out. data
            // must have at least as many entries as children, though entries may be null.
            while (c < columnCount && i < children.length) {
                Data childData = (Data)data[i];
                String className = null;
                String style = null;
                String param = null;
                int colspan = 0;
                if (childData != null) {
                    param = childData.params;
                    className = childData.className;
                    style = childData.style;
                    // The colspan is added after any extra params: params "id='x'" with colspan 2
                    // gives "id='x' colspan='2'".
                    if (childData.colspan != 0) {
                        colspan = childData.colspan;
                        if( param == null )
                        {
                            param = "";
                        }
                        param += " colspan='" + colspan + "'";
                    }
                }

                builder.appendElementStart(HTMLConst.TD, className, style, param);
                children[i].render(builder);
                builder.appendElementEnd(HTMLConst.TD);
                // A spanning cell uses colspan columns. With columnCount 3 and spans 2, 0, 0, the
                // first two children fill row one (c goes to 2, then 3) and the third child starts
                // row two. A span wider than the space left still ends the row after that cell.
                if (colspan != 0) {
                    c += colspan - 1;
                }
                c++;
                i++;
            }

            if (fillRight) {
                builder.appendElementStart(HTMLConst.TD, null, "width:100%", null);
                builder.appendElementEnd(HTMLConst.TD);
            }
            builder.appendElementEnd(HTMLConst.TR);
        }
        builder.appendElementEnd(HTMLConst.TABLE);

        return idName;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
