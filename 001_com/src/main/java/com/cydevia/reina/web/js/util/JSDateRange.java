/*
 * Holds a date range whose start is always set and whose end is either an explicit date or, in
 * monthly mode, the last day of the start's month. getEndDate computes a monthly end on demand
 * from a clone of the start, so it follows the start as the start is shifted. The shift methods
 * move both ends together when an explicit end exists, which keeps the range length. The getters
 * return the live JSDateOnly objects, so a caller that mutates one changes this range.
 */
package com.cydevia.reina.web.js.util;

import com.cydevia.portal.shared.JSDateOnly;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDateRange extends JSAbstractDate {
    
    private JSDateOnly startDate;
    private JSDateOnly endDate;
    
    private boolean isMonthly;
    
    public JSDateRange() {
        this(new Date());
    }
    
    public JSDateRange(@NotNull JSDateOnly startDate, @Nullable JSDateOnly endDate) {
        this.startDate = startDate;
        if (endDate == null) {
            isMonthly = true;
        } else {
            this.endDate = endDate;
            this.isMonthly = false;
        }
    }
    
    public JSDateRange(@NotNull JSDateOnly startDate) {
        this.startDate = startDate;
    }

    private JSDateRange(@NotNull Date date) {
        this.startDate = JSDateOnly.parseDate(date);
    }

    public JSDateRange(int year, int month) {
        this(new JSDateOnly(new NormalizedDate(year, month, 1)));
    }
    
    public void setDate(@NotNull JSDateOnly startDate, @Nullable JSDateOnly endDate) {
        this.startDate = startDate;
        // A previously stored end is kept but ignored, because getEndDate and the shifters check
        // the flag before endDate.
        if (endDate == null) {
            isMonthly = true;
        } else {
            this.endDate = endDate;
            this.isMonthly = false;
        }
    }

    public void setStartDate(@NotNull JSDateOnly date) {
        startDate = date;
    }
    
    public void setStartDate(int year, int month) {
        // Mutates the existing start object in place, so any reference obtained earlier from
        // getDate or getStartDate sees the new month.
        startDate.setNormalizedDate(new NormalizedDate(year, month, 1));
    }
    
    public void setEndDate(@Nullable JSDateOnly date) {
        // Passing null leaves the flag false but endDate null, which getEndDate and isMonthly
        // still treat as monthly.
        endDate = date;
        isMonthly = false;
    }
    
    @NotNull
    public JSDateOnly getDate() {
        return startDate;
    }
    
    public void advanceDay() {
        addDays(1);
    }
    
    public void subtractDay() {
        addDays(-1);
    }
    
    public void advanceMonth() {
        addMonths(1);
    }
    
    public void subtractMonth() {
        addMonths(-1);
    }
    
    public void advanceYear() {
        addMonths(12);
    }
    
    public void subtractYear() {
        addMonths(-12);
    }
    
    public void addDays(int num) {
        startDate.addDays(num);
        // In monthly mode only the start moves and the end is recomputed from it. With an explicit
        // end both move by num, so a 7-day range stays 7 days long.
        if (!isMonthly && endDate != null) {
            endDate.addDays(num);
        }
    }
    
    public void addMonths(int num) {
        startDate.addMonths(num);
        if (!isMonthly && endDate != null) {
            endDate.addMonths(num);
        }
    }
    
    @NotNull
    public NormalizedDate getNormalizedStartDate() {
        return startDate.getNormalizedDate();
    }
    
    @NotNull
    public NormalizedDate getNormalizedEndDate() {
        JSDateOnly eDate = getEndDate();
        return eDate.getNormalizedDate();
    }
    
    public int getActualMaxNumDays() {
        return startDate.getActualMaxNumDays();
    }
    
    @NotNull
    public JSDateOnly getFirstMonthDay() {
        // Works on a clone so the start itself is not moved.
        JSDateOnly date = startDate.myClone();
        date.setFirstMonthDay();
        return date;
    }
    
    @NotNull
    public JSDateOnly getLastMonthDay() {
        JSDateOnly date = startDate.myClone();
        date.setLastMonthDay();
        return date;
    }
    
    @NotNull
    public JSDateOnly getStartDate() {
        return startDate;
    }
    
    @NotNull
    public JSDateOnly getEndDate() {
        if (!isMonthly && endDate != null) {
            return endDate;
        }
        // Monthly fallback returns a new object on each call. For example, a start on day 10 of a
        // 30-day month gives day 30 of that month.
        return getLastMonthDay();
    }
    
    public boolean isMonthly() {
        // Monthly whenever getEndDate falls back to the month end.
        if (isMonthly || endDate == null) {
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    public JSDateRange myClone() {
        // Passes a null end in monthly mode so the copy is monthly too; both dates are cloned, so
        // shifting the copy leaves this range unchanged.
        JSDateRange newDate = new JSDateRange(startDate.myClone(), !isMonthly && endDate != null ? endDate.myClone() : null);
        return newDate;
    }
    
    @Override
    protected boolean isLeapYear() {
        return startDate.isLeapYear();
    }
    
}
