/*
 * Lays child widgets out in a table, either side by side in one row or, when vertical, one row per
 * child. It returns the table id RL_n from a counter shared by all instances. Every cell gets a
 * valign attribute, plus align, class and style from the child's Data when present. In the
 * horizontal form an empty full-width cell follows the children unless alignRight is set.
 */
package com.cydevia.reina.web.shared.layouts;

import com.cydevia.reina.web.shared.html.HTMLConst;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLWidget;

/**
 * RowLayout class
 */
public class RowLayout implements IHTMLCompositeLayout {

    public static class Data implements IHTMLCompositeLayout.IData {
        public String className;

        public Data() {
        }

        public Data(String className) {
            this(className, null, null);
        }

        public Data(String className, String style) {
            this(className, style, null);
        }

        public Data(String className, String style, String align) {
            this.className = className;
            this.style = style;
            this.align = align;
        }

        private String style;

        private String align;
    }

    private static int counter = 0;
    private boolean vertical = false;
    private String spacing = "2";
    /**
     * Written directly before style in the table's style attribute, so a value set through
     * setWidth should end with ';' whenever style is not empty.
     */
    private String width = "width:100%;";
    private String className;
    private String style = "";
    private boolean alignRight = false;
    private String valign;
    private boolean visible = true;

    public RowLayout() {
        // Horizontal layout with spacing "2", no class and an empty style; valign stays null,
        // which layout treats as top.
        this(false, null, null, null);
    }

    public RowLayout(boolean vertical, String spacing, String className, String style) {
        this.vertical = vertical;
        this.className = className;
        // Null arguments keep the field defaults, so style stays "" and spacing stays "2".
        if (style != null) {
            this.style = style;
        }
        if (spacing != null) {
            this.spacing = spacing;
        }
    }

    public RowLayout(
            String spacing,
            String className,
            String style,
            boolean alignRight) {
        this(spacing, className, style, alignRight, "top");
    }

    public RowLayout(
            String spacing,
            String className,
            String style,
            boolean alignRight,
            String valign) {
        this(false, spacing, className, style);
        this.alignRight = alignRight;
        this.valign = valign;
    }

    @Override
    public String layout(IHTMLBuilder builder, IHTMLWidget[] children,
                         IHTMLCompositeLayout.IData[] data) {
        counter++;
        final String idName = "RL_" + counter;

        // Visibility and width are read here, so setVisible and setWidth affect only later layout
        // calls.
        builder.appendElementStart(HTMLConst.TABLE, className,
                (visible ? "" : "display:none;") + width + style,
                "cellPadding=\"0\" cellSpacing=\"" + spacing + "\" id=\"" + idName + "\"");
        if (!vertical) {
            builder.appendElementStart(HTMLConst.TR, null, null, null);
        }
        for (int i = 0; i < children.length; i++) {
            if (vertical) {
                builder.appendElementStart(HTMLConst.TR, null, null, null);
            }
            // Each data entry must be a RowLayout.Data or null, and data must have at least as
            // many entries as children.
            final Data childData = (Data) data[i];
            String childClassName = childData == null ? null : childData.className;
            String childStyle = childData == null ? null : childData.style;
            String childAlign = childData == null ? null : childData.align;
            // For example, valign null and a child align of "right" give valign="top"
            // align="right".
            String params = "valign=\"" + (valign != null ? valign : "top") + "\"";
            if (childAlign != null) {
                params += " align=\"" + childAlign + "\"";
            }
            builder.appendElementStart(HTMLConst.TD, childClassName, childStyle, params);
            children[i].render(builder);
            builder.appendElementEnd(HTMLConst.TD);
            if (vertical) {
                builder.appendElementEnd(HTMLConst.TR);
            }
        }

        if (!vertical) {
            // Adds an empty cell styled width:100% after the children; alignRight = true leaves it
            // out.
            if (!alignRight) {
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

    public void setWidth(String width) {
        this.width = width;
    }
}
