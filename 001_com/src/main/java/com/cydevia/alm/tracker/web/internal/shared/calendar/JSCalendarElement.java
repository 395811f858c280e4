/*
 * One calendar rule row: a title, a day type, a date range, a week day, a time range and a base
 * flag. Each value is stored in the inherited key/value map under the KEY_ constants and read back
 * with casts. The table-rendering methods are meant to be called in order (start, header row, one
 * data row per element, end), and the header and data rows emit the same eight columns in the same
 * order. Data cells get their text from CalendarUtils and the renderer factory. The modified flag
 * lives in a plain field rather than in the value map.
 */
package com.cydevia.alm.tracker.web.internal.shared.calendar;

import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.Styles;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.List;
import java.util.Map;

public class JSCalendarElement extends JSUIListObject {
    
    /**
     * Prototype name returned by getPrototypeName.
     */
    public static final String PROTO = "calendarElement";    
    
    public static final String KEY_TITLE = "title";
    public static final String KEY_DAY_TYPE = "dayType";
    public static final String KEY_DATE_FROM = "dateFrom";
    public static final String KEY_DATE_TO = "dateTo";
    public static final String KEY_WEEKDAY = "weekday";
    public static final String KEY_TIME_FROM = "timeFrom";
    public static final String KEY_TIME_TO = "timeTo";
    public static final String KEY_BASE = "base";
    public static final String KEY_SCOPE = "scope";
    
    /**
     * Reported by isModified and changed only through setModified; nothing else in this class sets
     * it.
     */
    protected boolean isModified = false;
    
    /**
     * Marks seven keys as required; base is not one of them, so an element with no base flag is
     * allowed.
     */
    public JSCalendarElement() {
        this.setRequired(KEY_TITLE);
        this.setRequired(KEY_DAY_TYPE);
        this.setRequired(KEY_DATE_FROM);
        this.setRequired(KEY_DATE_TO);
        this.setRequired(KEY_WEEKDAY);
        this.setRequired(KEY_TIME_FROM);
        this.setRequired(KEY_TIME_TO);
    }
    
    /**
     * Builds from an existing uri and value map through the superclass, and unlike the no-argument
     * constructor it marks no keys as required.
     */
    public JSCalendarElement(String uri, Map values) {
        super(uri, values);
    }
    
    public String getTitle() {
        return (String) getValue(KEY_TITLE);
    }

    public void setTitle(String name) {
        setValue(KEY_TITLE, name);
    }

    /**
     * Expected to hold a DAYTYPE_ code; renderTableDataRow passes it to getDayTypeName, which
     * throws for anything other than null, 0 or 1.
     */
    public Integer getDayType() {
        return (Integer) getValue(KEY_DAY_TYPE);
    }

    public void setDayType(Integer dayType) {
        setValue(KEY_DAY_TYPE, dayType);        
    }

    public JSDateOnly getDateFrom() {
        return (JSDateOnly) getValue(KEY_DATE_FROM);
    }

    public void setDateFrom(JSDateOnly date) {
        setValue(KEY_DATE_FROM, date);
    }

    public JSDateOnly getDateTo() {
        return (JSDateOnly) getValue(KEY_DATE_TO);
    }

    public void setDateTo(JSDateOnly date) {
        setValue(KEY_DATE_TO, date);
    }

    /**
     * Uses CalendarUtils week-day codes, where 0 means every day and 1 to 7 run from Sunday to
     * Saturday.
     */
    public Integer getWeekDay() {
        return (Integer) getValue(KEY_WEEKDAY);
    }

    public void setWeekDay(Integer weekday) {
        setValue(KEY_WEEKDAY, weekday);
    }

    /**
     * Milliseconds, as read by CalendarUtils.formatTime; for example, 30600000 renders as "08:30".
     */
    public Integer getTimeFrom() {
        return (Integer) getValue(KEY_TIME_FROM);
    }

    public void setTimeFrom(Integer time) {
        setValue(KEY_TIME_FROM, time);
    }

    public Integer getTimeTo() {
        return (Integer) getValue(KEY_TIME_TO);
    }

    public void setTimeTo(Integer time) {
        setValue(KEY_TIME_TO, time);
    }
    
    /**
     * May return null, and the scope column renders null the same way as TRUE, as the global
     * scope.
     */
    public Boolean isBase() {
        return (Boolean) getValue(KEY_BASE);
    }  

    public void setBase(Boolean isBase) {
        setValue(KEY_BASE, isBase);
    }

    @Override
    public Object myClone() {
        // Creating the copy through the no-argument constructor sets the required-key markers
        // before the values are copied in.
        JSCalendarElement result = new JSCalendarElement();
        this.copyValuesTo(result);
        return result;        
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
        return isModified;
    }
    
    public void setModified(boolean modified) {
        isModified = modified;
    }

    @Override
    public String getLabel() {
        return null;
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
        builder.appendText(getTitle());
    }

    @Override
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {        
        builder.appendHTML("<tr>");
        builder.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("definition.title"));
        builder.appendHTML("</th>");
        builder.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("definition.type"));
        builder.appendHTML("</th>");
        builder.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("calendar.dateFrom"));
        builder.appendHTML("</th>");
        builder.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("calendar.dateTo"));
        builder.appendHTML("</th>");
        builder.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("calendar.weekday"));
        builder.appendHTML("</th>");
        builder.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("calendar.timeFrom"));
        builder.appendHTML("</th>");
        builder.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("calendar.timeTo"));
        builder.appendHTML("</th>");
        // The last column is given width:100% so it takes up the rest of the table width.
        builder.appendElementStart("th", getDataTableHeaderStyle(), "width:100%;"+Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("definition.scope"));
        builder.appendHTML("</th>");
        
        builder.appendHTML("</th></tr>");
    }

    @Override
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
        
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
        builder.appendText(getTitle());
        builder.appendHTML("</td>");
        builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
        builder.appendText(CalendarUtils.getDayTypeName(getDayType()));
        builder.appendHTML("</td>");
        builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
        // Dates go through the shared renderer factory instead of being formatted here.
        JSRendererFactory.getInstance().render(builder, getDateFrom(), false, true);
        builder.appendHTML("</td>");
        builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
        JSRendererFactory.getInstance().render(builder, getDateTo(), false, true);
        builder.appendHTML("</td>");
        builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
        builder.appendText(CalendarUtils.getWeekDayName(getWeekDay()));
        builder.appendHTML("</td>");
        builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
        builder.appendText(CalendarUtils.formatTime(getTimeFrom()));
        builder.appendHTML("</td>");
        builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
        builder.appendText(CalendarUtils.formatTime(getTimeTo()));
        builder.appendHTML("</td>");
        builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
        // The scope text comes from the base flag, not from a value stored under KEY_SCOPE.
        builder.appendText(CalendarUtils.getScopeName(isBase()));
        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");
    }
    
    @Override
    public void renderTableStart(IHTMLBuilder builder) {
        builder.appendTable("0", "0", null, null);        
    }

    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
        builder.appendElementEnd("table");
    }
}
