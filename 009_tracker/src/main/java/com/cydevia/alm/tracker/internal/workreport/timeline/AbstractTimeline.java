/*
 * Builds, for a range of days, rows of time units and a lookup from each day to its index. init
 * sets both bounds to midnight and lets the subclass create its empty unit lists. It then passes
 * every day from start to finish through the subclass's addDate and records the index returned.
 * Finally it turns the lists into the arrays that getTimelines serves. getIndex and getTimelines
 * throw IllegalStateException until init has run.
 */
package com.cydevia.alm.tracker.internal.workreport.timeline;

import com.cydevia.core.util.DateUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractTimeline implements ITimeline {

    protected Calendar start;

    protected Calendar finish;

    /**
     * Keys are java.util.Date values of time-cleared days; values are the Integer indexes that
     * addDate returned for them.
     */
    private Map dateToIndex = new HashMap();

    private TimeUnit[][] timelines = null;

    public void init(Calendar start, Calendar finish) {
        // Clearing the time on clones leaves the caller's calendars unchanged.
        this.start = DateUtils.clearTime((Calendar) start.clone());
        this.finish = DateUtils.clearTime((Calendar) finish.clone());

        List unitLists = createUnitLists();
        // The loop walks the time-cleared copies of start and finish, so index keys are
        // time-cleared dates.
        addDates(this.start, this.finish, unitLists);
        // One array row per unit list, in the order createUnitLists returned them.
        timelines = new TimeUnit[unitLists.size()][];
        for (int i = 0; i < unitLists.size(); i++) {
            List timeUnits = (List) unitLists.get(i);
            timelines[i] = (TimeUnit[]) timeUnits.toArray(new TimeUnit[timeUnits.size()]);
        }
    }

    private void checkInit() {
        if (timelines == null) {
            throw new IllegalStateException("timeline was not initialized yet");
        }
    }

    public int getIndex(Calendar date) {
        checkInit();
        // The lookup uses the time-cleared date, so any time within a day in range maps to that
        // day's index; days outside start..finish throw IllegalArgumentException.
        Integer idx = (Integer) dateToIndex.get(DateUtils.clearTime(date).getTime());
        if (idx == null) {
            throw new IllegalArgumentException("Invalid date for timeline: date="
                    + date.getTime() + ", start=" + start.getTime() + ", finish=" + finish.getTime());
        }
        return idx.intValue();
    }

    public TimeUnit[][] getTimelines() {
        checkInit();
        return timelines;
    }

    protected abstract List createUnitLists();

    protected abstract int addDate(Calendar date, Calendar prevDate, List unitLists, boolean last);

    protected final void addDates(Calendar start, Calendar finish, List unitLists) {
        Calendar date = (Calendar) start.clone();
        Calendar prevDate = null;
        while (!date.after(finish)) {
            // add the date
            int idx = addDate(date, prevDate, unitLists, date.equals(finish));
            dateToIndex.put(date.getTime(), new Integer(idx));
            // prepare next day
            prevDate = (Calendar) date.clone();
            toNextDay(date);
        }
    }

    protected final Calendar toNextDay(Calendar calendar) {
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar;
    }

    protected boolean isFieldChanged(Calendar date, Calendar prevDate, int field) {
        // The first day has no predecessor, so it never counts as a change.
        if (prevDate == null) {
            return false;
        }
        if (date.get(field) != prevDate.get(field)) {
            return true;
        }
        return false;
    }
}
