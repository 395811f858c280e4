/*
 * Selectable week-day option for calendar editing that pairs an integer day code with a display
 * label, both kept in the inherited value map. Rendering as plain text or as a one-column table
 * shows only the label, and the object never reports itself as modified.
 */
package com.cydevia.alm.tracker.web.internal.shared.calendar;

import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.Styles;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.List;

public class JSWeekDay extends JSUIListObject {

    public static final String PROTO = "WeekDay";    
    public static final String KEY_DAY = "day";
    public static final String KEY_LABEL = "label";

    public JSWeekDay() {
    }

    /**
     * The day and label are set independently, so nothing here checks that the label matches the
     * day code.
     */
    public JSWeekDay(Integer day, String label) {
        setDay(day);
        setLabel(label);
    }
    
    public Integer getDay() {
        return (Integer) getValue(KEY_DAY);
    }
    
    /**
     * Expected to hold a CalendarUtils week-day code, where 0 means every day and 1 to 7 run from
     * Sunday to Saturday.
     */
    public void setDay(Integer day) {
        setValue(KEY_DAY, day);
    }
    
    @Override
    public String getLabel() {
        return (String) getValue(KEY_LABEL);
    }

    public void setLabel(String label) {
        setValue(KEY_LABEL, label);
    }
    
    @Override
    public Object myClone() {
        // The copy is made through the no-argument constructor, and the superclass then copies the
        // map values into it.
        JSWeekDay result = new JSWeekDay();
        super.copyValuesTo(result);
        return result;
    }

    @Override
    public String getPrototypeName() {
        return PROTO;
    }
    
    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public String getTooltip() {
        return null;
    }

    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        builder.appendText(getLabel());
    }

    @Override
    public void renderTableStart(IHTMLBuilder builder) {        
        builder.appendTable("0", "0", null, null);
    }

    @Override
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {
        builder.appendHTML("<tr>");
        builder.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("calendar.weekday"));
        builder.appendHTML("</th>");
        builder.appendHTML("</th></tr>");
    }

    /**
     * Writes a one-cell row showing the label. It takes two arguments, unlike the four-argument
     * renderTableDataRow that JSCalendarElement overrides.
     */
    public void renderTableDataRow(IHTMLBuilder builder, List keys) {
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
        builder.appendText(getLabel());
        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");
    }

    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
        builder.appendElementEnd("table");        
    }

    @Override
    public Object cloneForRendering() {
        return null;
    }

    @Override
    public List getFieldIdsForRendering() {
        return null;
    }

    @Override
    public boolean isModified() {
        return false;
    }
}
