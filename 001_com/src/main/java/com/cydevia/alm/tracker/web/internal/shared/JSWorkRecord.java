/*
 * Holds one work record of a work item as keyed values in the inherited value map, read and
 * written through typed getters and setters, plus a closed flag kept as a plain field. The same
 * values feed three outputs: getLabel builds plain text, render writes the same sequence through
 * the renderer factory, and the table methods write one HTML table row per record. A table is
 * produced by calling renderTableStart, then renderTableHeaderRow once, renderTableDataRow for
 * each record, and renderTableEnd. Copies and equality both cover the value map and the closed
 * flag.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.portal.shared.Duration;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.Styles;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.List;

/**
 * JavaScript implementation of WorkRecord class used in workitem's contents.
 * Basically this class is data holder.
 */
public class JSWorkRecord extends JSUIListObject {

    /**
     * Prototype name returned by getPrototypeName and passed with the KEY_ constants to look up
     * the column header labels.
     */
    public static final String PROTO = "WorkRecord";
    
    /**
     * Keys under which the record's values live in the inherited value map; each getter casts the
     * stored value back to the type its setter accepts.
     */
    public static final String KEY_USER = "user";
    public static final String KEY_DATE = "date";
    public static final String KEY_TIME_SPENT = "timeSpent";
    public static final String KEY_TYPE = "type";
    public static final String KEY_COMMENT = "comment";
    
    /**
     * Kept outside the value map, so myClone and equals handle it separately from the base-class
     * copy and comparison.
     */
    public boolean closed;

    public JSUser getUser() {
        return (JSUser)getValue(KEY_USER);
    }

    public void setUser(JSUser user) {
        setValue(KEY_USER, user);
    }
    
    public JSDateOnly getDate() {
        return(JSDateOnly)getValue(KEY_DATE);
    }
    
    public void setDate(JSDateOnly date) {
        setValue(KEY_DATE, date);
    }
    
    public String getComment() {
        return(String)getValue(KEY_COMMENT);
    }
    
    public void setComment(String s) {
        setValue(KEY_COMMENT, s);
    }
    
    /**
     * @return null if type is not defined
     */
    public JSEnumOption getType() {
        return(JSEnumOption)getValue(KEY_TYPE);
    }
    
    /**
     * @param type can be null to clear type.
     */
    public void setType(JSEnumOption type) {
        setValue(KEY_TYPE, type);
    }
    
    public Duration getTimeSpent() {
        return(Duration)getValue(KEY_TIME_SPENT);
    }
    
    public void setTimeSpent(Duration d) {
        setValue(KEY_TIME_SPENT, d);
    }
    
    /**
     * Copies the value map through the base class, then the closed field, which is declared here
     * and so cannot be carried by the base copy.
     */
    public Object myClone() {
        JSWorkRecord jswr = new JSWorkRecord();
        super.copyValuesTo(jswr);
        jswr.closed = closed;
        return jswr;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only to another JSWorkRecord whose base-class comparison succeeds and whose closed
        // flag matches.
        if (obj instanceof JSWorkRecord) {
            JSWorkRecord wr = (JSWorkRecord)obj;
            if (super.equals(obj) && this.closed == wr.closed) {
                return true;
            }
            return false;
        }
        return false;
    }

    public boolean isModified() {
        return false;
    }

    public Object cloneForRendering() {
        return null;
    }

    public List getFieldIdsForRendering() {
        return null;
    }

    /**
     * User, time spent and date must be set, since their labels are read without a null check;
     * type and comment are appended only when present. With all five values set, the text is the
     * user label, the localized colon, a space, the time label, the localized 'on' word, the date
     * label, then ', ' and the type label, then ', ' and the comment.
     */
    public String getLabel() {
        String label = getUser().getLabel() + Localization.getString("definition.colon") + " " + getTimeSpent().getLabel() + " " + Localization.getString("form.workitem.label.on") + " " + getDate().getLabel();
        if (getType() != null) {
            label += ", " + getType().getLabel();
        }
        if (getComment() != null) {
            label += ", " + getComment();
        }
        return(label);
    }

    public String getPrototypeName() {
        return PROTO;
    }

    public String getIconUrl() {
        return null;
    }

    public String getTooltip() {
        return null;
    }

    /**
     * Writes the same sequence as getLabel, but each value goes through the renderer factory
     * without a link and with the caller's tooltip choice, and the separator after the user is a
     * literal ': ' rather than the localized colon.
     */
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        
        JSRendererFactory.getInstance().render(builder, getUser(), false, withTooltip);
        builder.appendText(": ");
        JSRendererFactory.getInstance().render(builder, getTimeSpent(), false, withTooltip);
        builder.appendText(" " + Localization.getString("form.workitem.label.on") + " ");
        JSRendererFactory.getInstance().render(builder, getDate(), false, withTooltip);
        if (getType() != null) {
            builder.appendText(", ");
            JSRendererFactory.getInstance().render(builder, getType(), false, withTooltip);
        }
        if (getComment() != null) {
            builder.appendText(", ");
            JSRendererFactory.getInstance().render(builder, getComment(), false, withTooltip);
        }
    }

    /**
     * Writes the header cells in the fixed order user, date, time spent, type, comment, each label
     * looked up by prototype and key; the comment column gets width 100% so it takes the space the
     * other columns leave.
     */
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {
        builder.appendHTML("<tr>");
        builder.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(JSSharedUtil.getFieldLabel(PROTO, KEY_USER));
        builder.appendHTML("</th>");
        builder.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(JSSharedUtil.getFieldLabel(PROTO, KEY_DATE));
        builder.appendHTML("</th>");
        builder.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(JSSharedUtil.getFieldLabel(PROTO, KEY_TIME_SPENT));
        builder.appendHTML("</th>");
        builder.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(JSSharedUtil.getFieldLabel(PROTO, KEY_TYPE));
        builder.appendHTML("</th>");
        builder.appendElementStart("th", getDataTableHeaderStyle(), "width:100%;" + Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(JSSharedUtil.getFieldLabel(PROTO, KEY_COMMENT));
        builder.appendHTML("</th>");
        builder.appendHTML("</tr>");
    }
    
    /**
     * Writes one cell per value in the same order as the header row, always with tooltips and
     * without links; the type cell is written even when no type is set, and only the comment cell
     * uses the wrapping cell style.
     */
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
        JSRendererFactory.getInstance().render(builder, getUser(), false, true);
        builder.appendHTML("</td>");
        builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
        JSRendererFactory.getInstance().render(builder, getDate(), false, true);
        builder.appendHTML("</td>");
        builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
        JSRendererFactory.getInstance().render(builder, getTimeSpent(), false, true);
        builder.appendHTML("</td>");
        builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
        JSRendererFactory.getInstance().render(builder, getType(), false, true);
        builder.appendHTML("</td>");
        builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_WRAP_STYLE, null);
        JSRendererFactory.getInstance().render(builder, getComment(), false, true);
        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");
    }

    /**
     * Opens a full-width table with collapsed borders; renderTableEnd closes it, so the two must
     * be called as a pair.
     */
    public void renderTableStart(IHTMLBuilder builder) {
        builder.appendTable("0", "0", null, "width:100%;border-collapse:collapse");
    }

    public void renderTableEnd(IHTMLBuilder builder) {
        builder.appendElementEnd("table");
    }
    
}
