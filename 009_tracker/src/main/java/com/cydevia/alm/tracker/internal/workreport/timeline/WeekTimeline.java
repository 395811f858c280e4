package com.cydevia.alm.tracker.internal.workreport.timeline;

import com.cydevia.core.util.logging.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Timeline made of weeks, grouped into months and years.
 */
public class WeekTimeline extends AbstractTimeline {

    private List years;

    private List months;

    private List weeks;

    private Calendar lastWeekStart = null;

    private int weeksInMonth = 0;

    private int weeksInYear = 0;

    @Override
    protected List createUnitLists() {
        // Three rows are added, weeks, months and years; the capacity 2 is only a starting size.
        List lists = new ArrayList(2);
        // init weeks list
        weeks = new LinkedList();
        lists.add(weeks);
        // init month list
        months = new LinkedList();
        lists.add(months);
        // init year list
        years = new LinkedList();
        lists.add(years);
        return lists;
    }

    /**
     * Problem description: Week that starts in one month and finishes in another month
     *                      does not allow me to simply add the finished month when
     *                      switching to another month, because the month must start
     *                      at the first day the week (which I don't know at the time of
     *                      closing the month). On the other hand, I need to know the
     *                      finished month when adding the corresponding week, because
     *                      this way, I know I need to add the beginning of another month
     *                      too.
     *
     * Solution: Any week that contains last day of at least one month sets the beginning
     *           of the month (if it's the beginning of the month) after that day, and sets
     *           the end of the month that was closed with it (i.e. one day back). If
     *           no beginning of month could be found, beginning of month = beginning
     *           of week.
     */
    @Override
    protected int addDate(Calendar date, Calendar prevDate, List unitLists, boolean last) {
        Logger log = Logger.getLogger(this);
        if (log.isDebugEnabled()) {
            log.debug("date: " + date.getTime());
            log.debug(" minimal days in first week: " + date.getMinimalDaysInFirstWeek());
        }
        // The first date on the timeline starts the first week even if it is not the first day of
        // the week.
        if (lastWeekStart == null) {
            lastWeekStart = (Calendar) date.clone();
        }
        /* CLOSE THE WEEK CONDITION:
         * it's the first day of the week and not the first date on the timeline
         * (the last, possibly incomplete week is closed below)
         */
        if (date.get(Calendar.DAY_OF_WEEK) == date.getFirstDayOfWeek() && prevDate != null) {
            // WEEK CLOSING WORK
            // preparation of temporary variables
            Calendar startOfPreviousWeek = (Calendar) date.clone();
            // Looks at a window from seven days back to six days ahead to tell whether a month
            // boundary lies near this week change.
            startOfPreviousWeek.add(Calendar.DAY_OF_MONTH, -7);
            Calendar lastDayOfWeek = (Calendar) date.clone();
            lastDayOfWeek.add(Calendar.DAY_OF_MONTH, 6);
            Calendar prevMonthDay = null;
            Calendar newMonthDay = null;
            // is week in the middle of month? (if so, skip the next step)
            if (startOfPreviousWeek.get(Calendar.MONTH) != lastDayOfWeek.get(Calendar.MONTH)) {
                Calendar finishOfPreviousWeek = (Calendar) date.clone();
                finishOfPreviousWeek.add(Calendar.DAY_OF_MONTH, -1);
                // does the month change exactly at the start of this week?
                if (date.get(Calendar.MONTH) != finishOfPreviousWeek.get(Calendar.MONTH)) {
                    // yes, so the month of the previous day is the finished month
                    prevMonthDay = finishOfPreviousWeek;
                    newMonthDay = date;
                } else {
                    // no, week is partially in this month, maybe finishes it, so month in which this week starts is the finished month (again what we are looking for)
                    if (startOfPreviousWeek.get(Calendar.MONTH) != date.get(Calendar.MONTH)) {
                        // did the previous month end within the last "minimal days in first week" days?
                        Calendar critical = (Calendar) date.clone();
                        // The finished week is assigned to the old month only when the new month
                        // began within the last minimal-days days, e.g. 4 minimal days checks four
                        // days back.
                        critical.add(Calendar.DAY_OF_MONTH, -date.getMinimalDaysInFirstWeek());
                        if (critical.get(Calendar.MONTH) != date.get(Calendar.MONTH)) {
                            // yes, found something in the very first days of the week
                            prevMonthDay = critical;
                            newMonthDay = date;
                        }
                    } else {
                        // no, does this week start in the very last days of month and contains first minimaldays in the next month?
                        Calendar critical = (Calendar) date.clone();
                        // Otherwise the new week closes the month when it holds at least
                        // minimal-days days of the next month.
                        critical.add(Calendar.DAY_OF_MONTH, 7 - date.getMinimalDaysInFirstWeek());
                        if (critical.get(Calendar.MONTH) != date.get(Calendar.MONTH)) {
                            // yes, found something in the last week of previous month
                            prevMonthDay = date;
                            newMonthDay = critical;
                        }
                    }
                }
            }
            // and now, close the week and, possibly, the month and the year            
            weeksInMonth++;
            weeksInYear++;
            // any month to finish?
            if (prevMonthDay != null) {                
                // yes, finish the month too
                if (log.isDebugEnabled()) {
                    log.debug(" month finished: " + ReportProperties.getInstance().format("week", "month", prevMonthDay));
                }
                months.add(new TimeUnit(ReportProperties.getInstance().format("week", "month",  prevMonthDay),
                        weeksInMonth));
                weeksInMonth = 0;
                // any year to finish?
                if (prevMonthDay.get(Calendar.YEAR) != newMonthDay.get(Calendar.YEAR)) {
                    // yes, finish the year too
                    if (log.isDebugEnabled()) {
                        log.debug(" year finished: " + ReportProperties.getInstance().format("week", "year",  prevMonthDay));
                    }
                    years.add(new TimeUnit(ReportProperties.getInstance().format("week", "year",  prevMonthDay),
                            weeksInYear));
                    weeksInYear = 0;
                }
            }
            // finally, finish and add the week
            if (log.isDebugEnabled()) {
                log.debug(" week finished: " + formatWeekOfYear(prevDate));
            }
            // The week just ended runs from lastWeekStart to the previous day; a first partial
            // week keeps its partial start.
            weeks.add(new TimeUnit(formatWeekOfYear(prevDate), lastWeekStart.getTime(), prevDate.getTime(), 1));
            lastWeekStart = (Calendar) date.clone();
        } // end NEW WEEK <-> CLOSE WEEK
        // don't forget the week that is not complete
        if (last) {
            weeks.add(new TimeUnit(formatWeekOfYear(date), lastWeekStart.getTime(), date.getTime(), 1));
            // go to the month of the last week's beginning
            Calendar critical = toFirstDayOfWeek((Calendar) lastWeekStart.clone());
            critical.add(Calendar.DAY_OF_MONTH, 7 - date.getMinimalDaysInFirstWeek());
            // finish the month and year 
            months.add(new TimeUnit(ReportProperties.getInstance().format("week", "month",  critical),
                    weeksInMonth + 1));
            years.add(new TimeUnit(ReportProperties.getInstance().format("week", "year",  critical),
                    weeksInYear + 1));
        }
        // the current week is added to the list only when closed, so until then its index is one past the list size
        return last ? weeks.size() : weeks.size() + 1;
    }

    /**
     * Label arguments are week number, first and last day of the week that holds date, in the
     * calendar's week settings.
     */
    private String formatWeekOfYear(Calendar date) {
        int weekNum = date.get(Calendar.WEEK_OF_YEAR);
        Calendar temp = (Calendar) date.clone();
        while (temp.get(Calendar.DAY_OF_WEEK) != date.getFirstDayOfWeek()) {
            temp.add(Calendar.DAY_OF_MONTH, -1);
        }
        Calendar weekStart = temp;
        temp = (Calendar) date.clone();
        // Starts one day ahead so that a date already on the first weekday searches to the next
        // week start.
        temp.add(Calendar.DAY_OF_MONTH, 1);
        while (temp.get(Calendar.DAY_OF_WEEK) != date.getFirstDayOfWeek()) {
            temp.add(Calendar.DAY_OF_MONTH, 1);
        }
        temp.add(Calendar.DAY_OF_MONTH, -1); // back to the last day of the week
        Calendar weekFinish = temp;
        Object[] arguments = new Object[] {new Integer(weekNum), weekStart.getTime(), weekFinish.getTime() }; 
        return ReportProperties.getInstance().format("week",  "week", arguments);
    }

    /**
     * Moves the given calendar itself back to the first day of its week and returns it.
     */
    public static Calendar toFirstDayOfWeek(Calendar date) {
        while (date.get(Calendar.DAY_OF_WEEK) != date.getFirstDayOfWeek()) {
            date.add(Calendar.DAY_OF_MONTH, -1);
        }
        return date;
    }
}
