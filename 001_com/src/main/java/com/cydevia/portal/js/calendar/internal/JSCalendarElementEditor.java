/*
 * Provides a table editor for calendar elements: each row is one element with a title, day type,
 * date range, weekday, time range and scope. Built-in rows render as read-only text; the row being
 * added renders live widgets whose handlers write straight into that element and then call
 * fireElementChanged. The day-type combo is kept in a field so that the two time columns can
 * enable their text boxes only while day type 1 is selected. The isUserCalendar flag affects three
 * things: which rows may be removed, the base flag given to new rows, and the base flag of the
 * current adding row. Validation first checks required fields row by row, then checks that each
 * added row's date and time ranges are in order.
 */
package com.cydevia.portal.js.calendar.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.calendar.CalendarUtils;
import com.cydevia.alm.tracker.web.internal.shared.calendar.JSCalendarAllowedValues;
import com.cydevia.alm.tracker.web.internal.shared.calendar.JSCalendarElement;
import com.cydevia.alm.tracker.web.internal.shared.calendar.JSDayType;
import com.cydevia.alm.tracker.web.internal.shared.calendar.JSWeekDay;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSCalendarEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A list editor for calendar elements editing.
 * 
 */
public class JSCalendarElementEditor extends JSListEditor<JSCalendarElement> {

    /**
     * Lazily created resource bundle, shared by every instance; it stays null until css2 is first
     * called.
     */
    private static CssBundle CSSB = null;
    /**
     * Creates the bundle through GWT deferred binding on the first call and injects its stylesheet
     * then, so the styles go into the page once. Later calls return the same CSS instance.
     */
    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
    /** the combo that is shown when adding a new row into the editor */
    private JComboBox<JSDayType> dayTypeCombo;
    
    /**
     * Defaults to true. While true, base elements cannot be removed and new rows are created with
     * base set to false; setUserCalendar also updates the current adding row.
     */
    private boolean isUserCalendar = true;
    
 
    /**
     * Refuses removal only when the element is base and this is a user calendar. In every other
     * case the decision is left to the superclass.
     */
    @Override
    protected boolean canRemove(JSCalendarElement data) {
        if (data.isBase() && isUserCalendar) {
            /*Base elements cannot be removed from a user calendar*/
            return false;
        }
        return super.canRemove(data);
    }

    /**
     * Decides whether a row has all the fields it needs. Rows not flagged as added count as
     * filled, since only newly added rows are edited here.
     */
    @Override
    protected boolean areRequiredFieldsFilled(JSCalendarElement calendarEvent, boolean isLastItem) {
        if (!calendarEvent.isAdded()) {
            return true;
        }
        // The trailing adding row counts as filled while it is still completely blank, with no
        // title, dates or times, so an untouched empty row does not block validation. Weekday and
        // day type are not checked here because new rows start with both set to 0.
        if (isLastItem &&
                (calendarEvent.getTitle() == null || calendarEvent.getTitle().trim().length() == 0) &&
                calendarEvent.getDateFrom() == null && calendarEvent.getDateTo() == null && calendarEvent.getTimeFrom() == null
                && calendarEvent.getTimeTo() == null) {
            return true;
        }         
        // Any other added row needs a non-blank title, both dates, a weekday and a day type. For
        // example, a title of only spaces trims to length 0 and fails.
        if ((calendarEvent.getTitle() == null || calendarEvent.getTitle().trim().length() == 0) ||
                calendarEvent.getDateFrom() == null || calendarEvent.getDateTo() == null ||
                calendarEvent.getWeekDay() == null ||calendarEvent.getDayType() == null) {
            return false;
        }
        // Day type 1 additionally requires both times to be present and non-zero. The time text
        // boxes store null for unparsable or non-positive input, so a row with day type 1 and an
        // empty start time fails here.
        if (calendarEvent.getDayType() == 1) {
            if (calendarEvent.getTimeFrom() == null || calendarEvent.getTimeFrom() == 0 ||
                    calendarEvent.getTimeTo() == null || calendarEvent.getTimeTo() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the superclass check first. Any failure there is replaced by a single localized "fill
     * all fields" message, so the specific superclass text is never shown.
     */
    @Override
    public String validate() {
        String result = super.validate();
        if (result != null) {
            return Localization.getString("administration.workItems.fillAllFieldsCreateSE");
        }      
        // The model data is read through a raw List cast, and each item is cast again to
        // JSCalendarElement.
        List<JSCalendarElement> elements = (List) editorModel.getData();
        for (Object item : elements) {
            JSCalendarElement element = (JSCalendarElement) item;
            // Only added rows get range validation, and the first row that returns a message stops
            // the loop.
            if (element.isAdded()) {
                String vResult = validateElement(element);
                if (vResult != null) {
                    return vResult;
                }
            }            
        }       
        return null;
    }

    /**
     * Collects up to two localized messages: date from after date to, and start time after end
     * time. Returns null when both ranges are in order or a bound is missing.
     */
    @Override
    protected String validateElement(JSCalendarElement element) {
        String result = null;
        if (element.getDateFrom() != null && element.getDateTo() != null &&
                element.getDateFrom().compareTo(element.getDateTo()) > 0) {
            result  = Localization.getString("administration.workItems.dateFromAfterDateTo");
        }
        // Times are compared as stored integers. With timeFrom 10 and timeTo 5 the time message is
        // added; equal values pass.
        if (element.getTimeFrom() != null && element.getTimeTo() != null && 
                element.getTimeFrom() > element.getTimeTo()) {
            // When a date error already exists, the two messages are joined with a blank line
            // between them; otherwise the time message starts from an empty string.
            if (result == null) {
                result = "";
            } else {
                result += "\n\n"; 
            }
            result += Localization.getString("administration.workItems.startTimeAfterEndTime");
        }
        return result;

    }
    
    /**
     * Columns are added in this order, which is also the display order. The day-type column comes
     * before both time columns, which read the dayTypeCombo field it assigns when rendering the
     * adding row.
     */
    @Override
    protected void createColumnModels() {
        createColumnModelForTitle();
        createColumnModelForDayTypes();
        createColumnModelForDateFrom();
        createColumnModelForDateTo();
        createColumnModelForWeekday();
        createColumnModelForTimeFrom();
        createColumnModelForTimeTo();
        createColumnModelForScope();
    }

    /**
     * Title column. The adding row shows a text box filled from the element's current title; other
     * rows show the title as plain text, or nothing if it is null.
     */
    private void createColumnModelForTitle() {
        columnsModel.columns().add(new JSTableColumnModel<JSCalendarElement>(columnsModel, true, false, false, 180, false, "left") {

            @Override
            public String getId() {
                return "title";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.title"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSCalendarElement calendarElement, IHTMLJsContainerWidget container) {
                // Each editing widget is registered with this editor and then rendered into the
                // row's builder. The same pattern is used in every editable column below.
                if (isAddingRow(calendarElement)) {
                    final JTextBox text = new JTextBox("", "", false, false, css2().TextWidth());                
                    if (calendarElement.getTitle() != null) {
                        text.setValue(calendarElement.getTitle());
                    }                                    
                    // The title is copied into the element only on the change event, not on each
                    // keystroke. Any listeners are then notified through fireElementChanged.
                    text.setHandler("change", new IJSEventHandler() {
                        public void handleEvent(Event event, Node target) {                          
                            calendarElement.setTitle(text.getValue());
                            fireElementChanged(calendarElement);                           
                        }

                    }, true);
                    
                    registerChild(text);                    
                    text.render(builder);
                } else {            
                    // A null title renders an empty cell.
                    String title = calendarElement.getTitle();
                    if (title != null) {
                        builder.appendText(title);
                    }
                }
            }

        });

    }
    
    /**
     * Scope column, read-only for every row. The label comes from CalendarUtils based on the
     * element's Boolean base flag, and the cell stays empty when that flag is null.
     */
    private void createColumnModelForScope() {
        columnsModel.columns().add(new JSTableColumnModel<JSCalendarElement>(columnsModel, true, false, false, 50, false, "left") {

            @Override
            public String getId() {
                return "scope";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.scope"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSCalendarElement workRecord, IHTMLJsContainerWidget container) {
                if (workRecord.isBase() != null) {                  
                    builder.appendText(CalendarUtils.getScopeName(workRecord.isBase()));
                }
            }

        });

    }

    /**
     * Start-date column. The adding row gets a calendar editor whose model starts from the
     * element's dateFrom, which may be null; other rows render the stored date, if any.
     */
    private void createColumnModelForDateFrom() {
        columnsModel.columns().add(new JSTableColumnModel<JSCalendarElement>(columnsModel, true, false, false, 130, false, "left") {

            @Override
            public String getId() {
                return "dateFrom";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.workItems.dateFrom"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSCalendarElement workRecord, IHTMLJsContainerWidget container) {
                if (isAddingRow(workRecord)) {
                    final JSCalendarEditor calendar = new JSCalendarEditor();
                    final JSDateOnly date = workRecord.getDateFrom();
                    // The editor model holds a JSDate, so each change is turned back into a
                    // date-only value before it is written to the element.
                    final JSEditorModel<JSDate> model = calendar.createModel(date, null, null, false, false, false, false);
                    model.addListener(new JSEditorModel.DefaultListener() {

                        @Override
                        public void dataChanged() {
                            // Stores the date and notifies listeners as soon as the model reports
                            // a change.
                            workRecord.setDateFrom(model.getData().getJSDateOnly());
                            fireElementChanged(workRecord);
                        }
                    });
                    calendar.setEditOnDemand(false);
                    registerChild(calendar);
                    calendar.render(builder);

                } else {
                    // A null date renders an empty cell.
                    JSDateOnly date = workRecord.getDateFrom();
                    if (date != null) {
                        date.render(builder, false, true);
                    }
                }
            }

        });

    }

    /**
     * End-date column. It works exactly like the start-date column but reads and writes dateTo.
     */
    private void createColumnModelForDateTo() {
        columnsModel.columns().add(new JSTableColumnModel<JSCalendarElement>(columnsModel, true, false, false, 130, false, "left") {

            @Override
            public String getId() {
                return "dateTo";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.workItems.dateTo"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSCalendarElement workRecord, IHTMLJsContainerWidget container) {
                if (isAddingRow(workRecord)) {
                    final JSCalendarEditor calendar = new JSCalendarEditor();
                    final JSDateOnly date = workRecord.getDateTo();
                    final JSEditorModel<JSDate> model = calendar.createModel(date, null, null, false, false, false, false);
                    model.addListener(new JSEditorModel.DefaultListener() {

                        @Override
                        public void dataChanged() {
                            workRecord.setDateTo(model.getData().getJSDateOnly());
                            fireElementChanged(workRecord);
                        }
                    });
                    calendar.setEditOnDemand(false);
                    registerChild(calendar);
                    calendar.render(builder);

                } else {
                    JSDateOnly date = workRecord.getDateTo();
                    if (date != null) {
                        date.render(builder, false, true);
                    }
                }
            }

        });

    }

    /**
     * Weekday column. The options come from the allowed values held by the editor model, and the
     * stored weekday number is mapped back to the matching option.
     */
    private void createColumnModelForWeekday() {
        columnsModel.columns().add(new JSTableColumnModel<JSCalendarElement>(columnsModel, true, false, false, 95, false, "left") {

            @Override
            public String getId() {
                return "weekday";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.workItems.weekday"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSCalendarElement calendarElement, IHTMLJsContainerWidget container) {
                if (isAddingRow(calendarElement)) {
                    // The combo is built from convertWeekDayOptions, so it is empty when the model
                    // has no allowed values.
                    final JComboBox<JSWeekDay> combo = new JComboBox<JSWeekDay>(null, convertWeekDayOptions(), 90, false, false);
                    // Looks up the option whose day number equals the element's weekday, with null
                    // treated as 0.
                    JSWeekDay weekday = getWeekDayEnum(calendarElement.getWeekDay());
                    if (weekday != null) {
                        combo.select(weekday);
                    } else {
                        // When no option matches, the element takes the combo's default selection,
                        // so the stored weekday matches what the combo shows.
                        calendarElement.setWeekDay(combo.getSelectedItem().getData().getDay());
                    }
                    // Each new selection writes that option's day number into the element and
                    // fires a change. openChanged is left empty.
                    combo.addListener(new JComboBox.Listener() {
                        public void selectionChanged() {
                            JComboBox.ComboBoxItem<JSWeekDay> selectedDay = combo.getSelectedItem();
                            JSWeekDay day = selectedDay.getData();
                            calendarElement.setWeekDay(day.getDay());
                            fireElementChanged(calendarElement);
                        }

                        public void openChanged() {
                           
                        };
                    });
                    registerChild(combo);
                    combo.render(builder);

                } else {
                    JSWeekDay day = getWeekDayEnum(calendarElement.getWeekDay());

                    if (day != null) {
                        day.render(builder, false, true);
                    }

                }
            }

        });

    }

    /**
     * Wraps each allowed weekday value in a combo item that uses the weekday's label as text and
     * the weekday itself as data.
     */
    private List<JComboBox.ComboBoxItem<JSWeekDay>> convertWeekDayOptions() {
        List<JComboBox.ComboBoxItem<JSWeekDay>> result = new ArrayList<JComboBox.ComboBoxItem<JSWeekDay>>();
        JSCalendarAllowedValues allowedValues = (JSCalendarAllowedValues) editorModel.getAllowedValues();
        // With no allowed values, or no list inside them, an empty option list is returned rather
        // than null.
        if (allowedValues == null || allowedValues.get() == null) {
            return result;
        } else {
            for (IJSUIValue obj : allowedValues.get()) {
                JSWeekDay day = (JSWeekDay) obj;
                result.add(new JComboBox.ComboBoxItem<JSWeekDay>(day.getLabel(), null, null, null, day, null));
            }
            return result;
        }
    }    
    
    /**
     * Day type column. The combo built for the adding row is stored in dayTypeCombo, replacing any
     * earlier one, so the time columns can listen to it.
     */
    private void createColumnModelForDayTypes() {
        columnsModel.columns().add(new JSTableColumnModel<JSCalendarElement>(columnsModel, true, false, false, 105, false, "left") {

            @Override
            public String getId() {
                return "dayType";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.type"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSCalendarElement workRecord, IHTMLJsContainerWidget container) {
                if (isAddingRow(workRecord)) {
                    // The field is reassigned on each render of the adding row. Time columns
                    // rendered after this attach their listeners to this new combo.
                    dayTypeCombo = new JComboBox<JSDayType>(null, convertDayTypeOptions(), 100, false, false);
                    Integer dayTypeValue = workRecord.getDayType();
                    // A null day type is looked up as 0, the same default that
                    // createEmptyDataInstance gives new rows.
                    JSDayType dayType = getDayTypeEnum(dayTypeValue == null ? 0 : dayTypeValue.intValue());
                    if (dayType != null) {
                        dayTypeCombo.select(dayType);
                    } else {
                        // When the stored type matches no option, the combo's default selection is
                        // written back to the element.
                        workRecord.setDayType(dayTypeCombo.getSelectedItem().getData().getType());
                    }
                    // Changes in the selection write the chosen type number into the element and
                    // fire a change. The time columns add their own listeners to this same combo.
                    dayTypeCombo.addListener(new JComboBox.Listener() {
                        public void selectionChanged() {
                            JComboBox.ComboBoxItem<JSDayType> selectedType = dayTypeCombo.getSelectedItem();
                            JSDayType dayType = selectedType.getData();
                            workRecord.setDayType(dayType.getType());
                            fireElementChanged(workRecord);
                        }

                        public void openChanged() {
                           
                        };
                    });
                    registerChild(dayTypeCombo);
                    dayTypeCombo.render(builder);

                } else {
                    JSDayType dayType = getDayTypeEnum(workRecord.getDayType());
                    if (dayType != null) {
                        dayType.render(builder, false, true);
                    }

                }
            }

        });

    }
    
    /**
     * Builds combo items from the day types in the allowed values, using each type's label as text
     * and the type itself as data. An empty list is returned when there are none.
     */
    private List<JComboBox.ComboBoxItem<JSDayType>> convertDayTypeOptions() {
        List<JComboBox.ComboBoxItem<JSDayType>> result = new ArrayList<JComboBox.ComboBoxItem<JSDayType>>();
        JSCalendarAllowedValues allowedValues = (JSCalendarAllowedValues) editorModel.getAllowedValues();
        if (allowedValues == null || allowedValues.getDayTypes() == null) {
            return result;
        } else {
            for (JSDayType dayType : allowedValues.getDayTypes()) {
                result.add(new JComboBox.ComboBoxItem<JSDayType>(dayType.getLabel(), null, null, null, dayType, null));
            }
            return result;
        }
    }

    /**
     * Start-time column. The adding row shows an empty text box; other rows show the stored time
     * formatted by CalendarUtils.
     */
    private void createColumnModelForTimeFrom() {
        columnsModel.columns().add(new JSTableColumnModel<JSCalendarElement>(columnsModel, true, false, false, 80, false, "left") {

            @Override
            public String getId() {
                return "timeFrom";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.workItems.startTime"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSCalendarElement calendarEvent, IHTMLJsContainerWidget container) {
                if (isAddingRow(calendarEvent)) {
                    final JTextBox text = new JTextBox("", "", false, false, css2().TextWidth());
                    // On change, the text is parsed with CalendarUtilsJS.parseTime. A positive
                    // result is stored as timeFrom.
                    text.setHandler("change", new IJSEventHandler() {
                        public void handleEvent(Event event, Node target) {
                            String time = text.getValue();
                            try {
                                int timeInt = CalendarUtilsJS.parseTime(time);
                                // A zero or negative result, or any exception thrown while
                                // parsing, clears timeFrom to null instead of keeping an older
                                // value.
                                if (timeInt > 0) {
                                    calendarEvent.setTimeFrom(timeInt);
                                } else {
                                    calendarEvent.setTimeFrom(null);
                                }
                            } catch (Exception e) {
                                calendarEvent.setTimeFrom(null);
                            }
                            // Listeners are notified in every case, including when the time was
                            // cleared.
                            fireElementChanged(calendarEvent);                           
                        }

                    }, true);
                    // Enabled only while day type 1 is selected. The listener below keeps it in
                    // step with later changes of the combo.
                    text.setEnabled(Integer.valueOf(1).equals(calendarEvent.getDayType()));
                    // This listener is added to the combo currently held in dayTypeCombo. It
                    // enables the box only when the newly selected type is 1 and does not change
                    // the stored time.
                    dayTypeCombo.addListener(new JComboBox.Listener() {
                        public void selectionChanged() {
                            JComboBox.ComboBoxItem<JSDayType> selectedType = dayTypeCombo.getSelectedItem();
                            JSDayType dayType = selectedType.getData();
                            text.setEnabled(dayType.getType() == 1);
                        }

                        public void openChanged() {
                           
                        };
                    });
                    registerChild(text);
                    text.render(builder);

                } else {
                    builder.appendText(CalendarUtils.formatTime(calendarEvent.getTimeFrom()));
                }
            }

        });

    }

    /**
     * End-time column. It mirrors the start-time column, but parses into timeTo and formats timeTo
     * for read-only rows.
     */
    private void createColumnModelForTimeTo() {
        columnsModel.columns().add(new JSTableColumnModel<JSCalendarElement>(columnsModel, true, false, false, 80, false, "left") {

            @Override
            public String getId() {
                return "timeTo";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.workItems.endTime"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSCalendarElement calendarElement, IHTMLJsContainerWidget container) {
                if (isAddingRow(calendarElement)) {
                    final JTextBox text = new JTextBox("", "", false, false, css2().TextWidth());
                    text.setHandler("change", new IJSEventHandler() {
                        public void handleEvent(Event event, Node target) {
                            String time = text.getValue();
                            try {
                                int timeInt = CalendarUtilsJS.parseTime(time);
                                if (timeInt > 0) {
                                    calendarElement.setTimeTo(timeInt);
                                } else {
                                    calendarElement.setTimeTo(null);
                                }                                
                            } catch (Exception e) {
                                calendarElement.setTimeTo(null);
                            }
                            fireElementChanged(calendarElement);                           
                        }

                    }, true);
                    // The box starts enabled only when the element's day type equals 1; a null day
                    // type leaves it disabled. The combo listener below keeps this state in step
                    // with later selections.
                    text.setEnabled(Integer.valueOf(1).equals(calendarElement.getDayType()));
                    dayTypeCombo.addListener(new JComboBox.Listener() {
                        public void selectionChanged() {
                            JComboBox.ComboBoxItem<JSDayType> selectedType = dayTypeCombo.getSelectedItem();
                            JSDayType dayType = selectedType.getData();
                            text.setEnabled(dayType.getType() == 1);
                        }

                        public void openChanged() {
                           
                        };
                    });
                    registerChild(text);
                    text.render(builder);

                } else {
                    builder.appendText(CalendarUtils.formatTime(calendarElement.getTimeTo()));
                }
            }

        });

    }   

    /**
     * Maps a stored weekday number to its allowed-value object. Null is treated as 0, and the
     * method returns null when there are no allowed values or no day matches.
     */
    private JSWeekDay getWeekDayEnum(Integer weekDay) {
        if (weekDay == null) {
            weekDay = 0;
        }
        JSCalendarAllowedValues allowedValues = (JSCalendarAllowedValues) editorModel.getAllowedValues();
        if (allowedValues == null || allowedValues.get() == null) {
            return null;
        }
        // The allowed values are cast to JSWeekDay one by one and compared with
        // JSSharedUtil.areEqual. The first match wins.
        for (IJSUIValue obj : allowedValues.get()) {
            JSWeekDay day = (JSWeekDay) obj;
            if (JSSharedUtil.areEqual(day.getDay(), weekDay)) {
                return day;
            }
        }
        return null;
    }  
    
 
    /**
     * Does the same for day types: null is treated as 0, the first type whose number matches is
     * returned, and null is returned when nothing matches or no day types exist.
     */
    private JSDayType getDayTypeEnum(Integer dayType) {
        if (dayType == null) {
            dayType = 0;
        }
        JSCalendarAllowedValues allowedValues = (JSCalendarAllowedValues) editorModel.getAllowedValues();
        if (allowedValues == null || allowedValues.getDayTypes() == null) {
            return null;
        }
        for (JSDayType type : allowedValues.getDayTypes()) {
            if (JSSharedUtil.areEqual(type.getType(), dayType)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Creates the blank row used for adding. Weekday and day type both start at 0, and base is the
     * inverse of isUserCalendar, so rows added to a user calendar are not base.
     */
    @Override
    protected JSCalendarElement createEmptyDataInstance() {
        JSCalendarElement element = new JSCalendarElement();
        element.setBase(!isUserCalendar);
        element.setWeekDay(0);
        element.setDayType(0);
        return element;
    }
   
    /**
     * Logs the element's title and its current removed flag before setting the flag. The element
     * is only marked as removed, not deleted.
     */
    @Override
    protected void elementRemoved2(JSCalendarElement element) {
        Logger.info("Element removed : " + element.getTitle() + element.isRemoved());
        element.setRemoved(true);
    }
    
    public boolean isUserCalendar() {
        return isUserCalendar;
    }
    
    /**
     * Besides storing the flag, this updates the base flag of an existing adding row so that it
     * matches what createEmptyDataInstance would now produce.
     */
    public void setUserCalendar(boolean isUserCalendar) {
        this.isUserCalendar = isUserCalendar;
        List<JSCalendarElement> data = (List) editorModel.getData();
        // The data is passed through a raw List cast. When there is no adding row, only the flag
        // changes.
        JSCalendarElement addingRow = getAddingRow((List) data);
        if (addingRow != null) {
            addingRow.setBase(!isUserCalendar);
        }
    }


    /**
     * Style accessor for the generated CSS class name applied to the title and time text boxes.
     */
    public interface CSS extends CssResource {
        String TextWidth();
    }

    /**
     * GWT client bundle that loads the stylesheet from JSCalendarElementEditor.css, next to this
     * class.
     */
    protected interface CssBundle extends ClientBundle {
        @Source("JSCalendarElementEditor.css")
        CSS css();
    }
    
}
