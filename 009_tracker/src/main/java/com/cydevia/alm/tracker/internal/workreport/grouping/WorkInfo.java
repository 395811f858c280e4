/*
 * Accumulates time spent for one group in milliseconds, both as a running total and per date, and
 * converts it to hours when read. Each call to addTimeSpent updates both values together.
 * getSortedTimes builds a fresh date-ordered copy on every call.
 */
package com.cydevia.alm.tracker.internal.workreport.grouping;

import com.cydevia.core.util.types.duration.DurationTime;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class WorkInfo {

    /**
     * Dates are compared as HashMap keys with Date.equals, so two dates that differ only in time
     * of day stay separate entries.
     */
    private Map times = new HashMap();     // time spent as date -> Long  (milliseconds)
    private long totalTime = 0;        // total time spent (milliseconds)

    /**
     * add time to given date
     */
    public void addTimeSpent(Date date, DurationTime timeSpent) {
        Long valueObj = (Long) times.get(date);
        long value = valueObj != null ? valueObj.longValue() : 0L;
        // A null duration adds zero but still creates an entry for that date.
        long added = getLength(timeSpent); 
        totalTime += added;
        times.put(date, new Long(value + added));
    }
    /**
     * Get total time spent
     */
    public double getTimeSpent() {
        return getHours(totalTime);
    }

    private static long getLength(DurationTime timeSpent) {
        return (timeSpent != null) ? timeSpent.getMillis() : 0;
    }
    
    public static double getHours(DurationTime durationTime) {
        return getHours(getLength(durationTime));
    }
    
    private static double getHours(long length) {
        // Divides by 3600000 ms per hour; for example, 5400000 ms gives 1.5 hours.
        return length / 3600000.;
    }

    /**
     * Get map of date -> time spent sorted by date.
     */
    public SortedMap getSortedTimes() {
        // TreeMap orders the dates by their natural order, and each value is the day's hours as a
        // Double.
        SortedMap sortedTimes = new TreeMap();
        Iterator iter = times.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Date date = (Date) entry.getKey();
            Long value = (Long) entry.getValue();
            sortedTimes.put(date, new Double(getHours(value.longValue())));
        }
        return sortedTimes;
    }
    
}
