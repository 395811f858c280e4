/*
 * Working calendar object that keeps its name, id, base flag, base-calendar id and two element
 * lists in the inherited key/value map, read back with casts. Both constructors run init, so the
 * event-element list is always bound to the calendar-element editor however the object is created.
 * Every render method writes nothing, and the label, icon and tooltip are all null.
 */
package com.cydevia.alm.tracker.web.internal.shared.calendar;

import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.List;
import java.util.Map;

public class JSWorkingCalendar extends JSUIObject {
    
    public static final String PROTO = "workingCalendar";
    
    public static final String KEY_NAME = "name";
    public static final String KEY_ID = "id";
    /**
     * The base flag and the base-calendar id are stored under separate keys, so a calendar can
     * carry either one without the other.
     */
    public static final String KEY_IS_BASE_CALENDAR = "baseCalendar";
    public static final String KEY_BASE_CALENDAR_ID = "baseCalendarID";
    public static final String KEY_CALENDAR_ELEMENT = "calendarElements";
    /**
     * The constant name and its key string differ; the event-element accessors use this key.
     */
    public static final String KEY_SCHEDULE_EXCEPTION = "calendarEventElements";

    public JSWorkingCalendar() {
        init();
    }

    public JSWorkingCalendar(String uri, Map values) {
        super(uri, values);
        init();
    }
    
    /**
     * Must run after the superclass constructor, so that the editor binding applies to both
     * freshly built and map-loaded calendars.
     */
    private void init() {
        setEditorEnum(KEY_SCHEDULE_EXCEPTION, JSEditorEnum.JSCalendarElementEditor);        
    }
    
    public String getName() {
        return (String) getValue(KEY_NAME);
    }

    public void setName(String name) {
        setValue(KEY_NAME, name);
    }
    
    
    public String getID() {
        return (String) getValue(KEY_ID);
    }

    public void setID(String uid) {
        setValue(KEY_ID, uid);
    }
    
    /**
     * Returns a Boolean taken straight from the map, so it is null when no flag was ever stored.
     */
    public Boolean isBaseCalendar() {
        return (Boolean) getValue(KEY_IS_BASE_CALENDAR);
    }

    public void setBaseCalendar(Boolean isBase) {
        setValue(KEY_IS_BASE_CALENDAR, isBase);
    }
    
    public String getBaseCalendarID() {
        return (String) getValue(KEY_BASE_CALENDAR_ID);
    }

    public void setBaseCalendarID(String id) {
        setValue(KEY_BASE_CALENDAR_ID, id);
    }

    /**
     * The list is stored as given, untyped, under the calendarElements key.
     */
    public void setCalendarElements(List calendarElements) {
        setValue(KEY_CALENDAR_ELEMENT, calendarElements);
    }

    public List getCalendarElements() {
        return (List) getValue(KEY_CALENDAR_ELEMENT);
    }

    /**
     * These are the elements edited through the JSCalendarElementEditor registered in init.
     */
    public void setCalendarEventElements(List calendarElements) {
        setValue(KEY_SCHEDULE_EXCEPTION,  calendarElements);
    }

    public List getCalendarEventElements() {
        return (List) getValue(KEY_SCHEDULE_EXCEPTION);
    }
    
    @Override
    public Object myClone() {
        // The no-argument constructor runs init, so the copy has the editor binding before the
        // values are copied in.
        JSWorkingCalendar result = new JSWorkingCalendar();
        super.copyValuesTo(result);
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
    }

    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
    }

    @Override
    public void renderTableStart(IHTMLBuilder builder) {
    }

    @Override
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
    }

    @Override
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {
    }
}
