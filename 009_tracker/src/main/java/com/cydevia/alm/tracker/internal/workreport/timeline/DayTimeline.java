/*
 * Day-scale timeline with four rows: days, weekday names, months and years. Each day adds one unit
 * to each of the first two rows, while each month or year unit carries the number of days it
 * covers. Labels come from ReportProperties patterns under the day scale.
 */
package com.cydevia.alm.tracker.internal.workreport.timeline;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class DayTimeline extends AbstractTimeline {

    private List years;

    private List months;

    private List daysOfWeek;

    private List days;

    private int daysInMonth = 0;

    private int daysInYear = 0;

    @Override
    protected List createUnitLists() {
        List lists = new ArrayList(4);
        // init day list
        days = new LinkedList();
        lists.add(days);
        // init day of week list
        daysOfWeek = new LinkedList();
        lists.add(daysOfWeek);
        // init month list
        months = new LinkedList();
        lists.add(months);
        // init year list
        years = new LinkedList();
        lists.add(years);
        return lists;
    }

    protected int addDate(Calendar date, Calendar prevDate, List unitLists, boolean last) {
        days.add(new TimeUnit(ReportProperties.getInstance().format("day", "day", date), date.getTime(), date.getTime(), 1));
        daysOfWeek.add(new TimeUnit(ReportProperties.getInstance().format("day", "day_of_week", date), date.getTime(), date.getTime(), 1));
        // handle months        
        if (isFieldChanged(date, prevDate, Calendar.MONTH)) {
            months.add(new TimeUnit(ReportProperties.getInstance().format("day", "month", prevDate), daysInMonth));
            daysInMonth = 0;
        }
        daysInMonth++;
        if (last) {
            months.add(new TimeUnit(ReportProperties.getInstance().format("day", "month", date), daysInMonth));
        }
        // handle years
        if (isFieldChanged(date, prevDate, Calendar.YEAR)) {
            years.add(new TimeUnit(ReportProperties.getInstance().format("day", "year", prevDate), daysInYear));
            daysInYear = 0;
        }
        daysInYear++;
        if (last) {
            years.add(new TimeUnit(ReportProperties.getInstance().format("day", "year", date), daysInYear));
        }
        // The index is the day's 1-based position in the days row, so the first date gets 1.
        return days.size();
    }
}
