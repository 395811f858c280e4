package com.cydevia.alm.tracker.internal.calendar;

import com.cydevia.alm.tracker.calendar.IWorkingTime;
import com.cydevia.core.util.xml.DOMHelper;

import java.text.ParseException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A span of working time inside a day; both ends are milliseconds since midnight, read from and
 * written to FromTime and ToTime elements as HH:mm:ss.
 */
public class WorkingTime implements IWorkingTime {

    // Elements Keys
    private static final @NotNull String WORKING_TIME_KEY = "WorkingTime";
    private static final @NotNull String FROM_TIME_KEY = "FromTime";
    private static final @NotNull String TO_TIME_KEY = "ToTime";

    private long fromTime;
    private long toTime;

    /**
     * Both ends are 0, that is, midnight.
     */
    public WorkingTime() {
    }

    public WorkingTime(long fromTime, long toTime) {
        this.fromTime = fromTime;
        this.toTime = toTime;
    }

    /**
     * A ParseException from reading either child element propagates, and no object is created.
     */
    public WorkingTime(@NotNull Element workingTimeEl) throws ParseException {
        fromTime = CalendarXMLUtils.getSimpleValueAsTimeOnly(workingTimeEl, FROM_TIME_KEY);
        toTime = CalendarXMLUtils.getSimpleValueAsTimeOnly(workingTimeEl, TO_TIME_KEY);
    }

    @Override
    public long getFromTime() {
        return fromTime;
    }

    @Override
    public void setFromTime(long fromTime) {
        this.fromTime = fromTime;
    }

    @Override
    public long getToTime() {
        return toTime;
    }

    @Override
    public void setToTime(long toTime) {
        this.toTime = toTime;
    }

    @Override
    public @NotNull Element createElement(@NotNull Element parent) {
        Document doc = parent.getOwnerDocument();

        // Each call appends a new WorkingTime element to parent and returns it.
        Element workingTimeEl = DOMHelper.createChildElement(parent, WORKING_TIME_KEY);

        Element fromEl = DOMHelper.createChildElement(workingTimeEl, FROM_TIME_KEY);
        fromEl.appendChild(doc.createTextNode(formatTime(fromTime)));

        Element toEl = DOMHelper.createChildElement(workingTimeEl, TO_TIME_KEY);
        toEl.appendChild(doc.createTextNode(formatTime(toTime)));

        return workingTimeEl;
    }

    /**
     * Formats milliseconds since midnight as HH:mm:ss, the form CalendarXMLUtils reads back.
     */
    private static @NotNull String formatTime(long time) {
        // Milliseconds below a second are dropped, and hours do not wrap: 30,600,000 ms gives
        // "08:30:00" and 86,400,000 ms gives "24:00:00".
        long seconds = time / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

}
