/*
 * Month-scale timeline with a month row and a year row. Each month unit spans from its first day
 * in range to its last, and each year unit counts its months.
 */
package com.cydevia.alm.tracker.internal.workreport.timeline;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class MonthTimeline extends AbstractTimeline {

    private List years;

    private List months;

    private Calendar lastMonthStart = null;

    private int monthsInYear = 0;

    @Override
    protected List createUnitLists() {
        List lists = new ArrayList(2);
        // init month list
        months = new LinkedList();
        lists.add(months);
        // init year list
        years = new LinkedList();
        lists.add(years);
        return lists;
    }

    protected int addDate(Calendar date, Calendar prevDate, List unitLists, boolean last) {
        if (lastMonthStart == null) {
            lastMonthStart = (Calendar) date.clone();
        }
        // Closing a month increments monthsInYear before the year check, so the December closed on
        // Jan 1 is counted in the year closed by the same call.
        if (isFieldChanged(date, prevDate, Calendar.MONTH)) {
            months.add(new TimeUnit(ReportProperties.getInstance().format("month", "month", prevDate), lastMonthStart.getTime(), prevDate.getTime(), 1));
            lastMonthStart = (Calendar) date.clone();
            monthsInYear++;
        }
        if (isFieldChanged(date, prevDate, Calendar.YEAR)) {
            years.add(new TimeUnit(ReportProperties.getInstance().format("month", "year", prevDate), monthsInYear));
            monthsInYear = 0;
        }
        if (last) {
            months.add(new TimeUnit(ReportProperties.getInstance().format("month", "month", date), lastMonthStart.getTime(), date.getTime(), 1));
            years.add(new TimeUnit(ReportProperties.getInstance().format("month", "year", date), monthsInYear + 1));
        }
        // Example for Dec 30 to Jan 2: Dec 30 and Dec 31 return 1. Jan 1 closes December and
        // returns 2, the open month's position. Jan 2 adds January and returns 2.
        return last ? months.size() : (months.size() + 1);
    }
}
