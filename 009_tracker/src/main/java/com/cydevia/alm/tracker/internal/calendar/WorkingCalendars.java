package com.cydevia.alm.tracker.internal.calendar;

import com.cydevia.alm.tracker.calendar.IWorkingCalendar;
import com.cydevia.core.util.xml.DOMHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkingCalendars {

    private static final String CALENDARS_KEY = "Calendars";
    private static final String CALENDAR_KEY = "Calendar";

    private final @NotNull Map<String, IWorkingCalendar> calendarsByName;
    private final @NotNull Map<String, IWorkingCalendar> calendarsById;

    /**
     * Singleton maps are immutable and hold just this calendar; the calendar's own registry
     * reference is not set here.
     */
    public WorkingCalendars(@NotNull IWorkingCalendar calendar) {
        calendarsById = Collections.singletonMap(calendar.getID(), calendar);
        calendarsByName = Collections.singletonMap(calendar.getName(), calendar);
    }

    /**
     * Maps must exist before loadCalendars runs, since each new WorkingCalendar keeps a reference
     * to this registry.
     */
    public WorkingCalendars(@NotNull List<Document> calendarsDocs) {
        calendarsById = Collections.synchronizedMap(new HashMap<String, IWorkingCalendar>());
        calendarsByName = Collections.synchronizedMap(new HashMap<String, IWorkingCalendar>());
        loadCalendars(calendarsDocs);
    }

    private void loadCalendars(@NotNull List<Document> calendarsDocs) {
        for (Document doc : calendarsDocs) {
            for (Element calendarEl : DOMHelper.getContainedElements(doc.getDocumentElement(), CALENDAR_KEY)) {
                IWorkingCalendar calendar = new WorkingCalendar(calendarEl, this);
                // For a given ID the first document and first element win, and later duplicates
                // are dropped from both maps. Names are not checked, so if two IDs share a name,
                // the later calendar replaces the earlier one in calendarsByName.
                if (!calendarsById.containsKey(calendar.getID())) { // do not override if already defined
                    calendarsById.put(calendar.getID(), calendar);
                    calendarsByName.put(calendar.getName(), calendar);
                }
            }
        }
    }

    public @Nullable IWorkingCalendar getWorkingCalendarById(@NotNull String id) {
        return calendarsById.get(id);
    }

    public @Nullable IWorkingCalendar getWorkingCalendarByName(@NotNull String name) {
        return calendarsByName.get(name);
    }

    public @NotNull Document toDocument() {
        try {
            Document doc = DOMHelper.createDocument();
            Element root = doc.createElement(CALENDARS_KEY);
            doc.appendChild(root);
            // Each calendar is written once, in the map's iteration order rather than load order.
            for (IWorkingCalendar calendar : calendarsById.values()) {
                calendar.createElement(root);
            }
            return doc;
        } catch (ParserConfigurationException e) {
            throw new RuntimeException("Unable to create calendars document");
        }
    }
}
