/*
 * Holds one day column of the time matrix as a normalized year, month and day, along with a
 * display label and a working-day flag. It converts that day to a local java.util.Date, compares
 * it with a Date, and builds a compact day id. Equality and hash codes use only the year, month
 * and day.
 */
package com.cydevia.alm.tracker.web.js.internal.timeMatrix;

import com.cydevia.reina.web.js.util.JSAbstractDate;

import java.util.Date;

@SuppressWarnings("PMD.BooleanGetMethodName")
public class JSMatrixDay {

    private JSAbstractDate.NormalizedDate nDate;

    private String cellLabelPart;

    private boolean isWorkingDay;

    public void setNormalizedDate(JSAbstractDate.NormalizedDate nDate) {
        this.nDate = nDate;
    }

    public boolean isWorkingDay() {
        return isWorkingDay;
    }

    public void setWorkingDay(boolean isWorkingDay) {
        this.isWorkingDay = isWorkingDay;
    }

    public String getCellLabelPart() {
        return cellLabelPart;
    }

    public void setCellLabelPart(String label) {
        this.cellLabelPart = label;
    }

    /**
     * The Date keeps the current time of day, because only its calendar fields are reset.
     */
    @SuppressWarnings("deprecation")
    public Date getDate() {
        Date date = new Date();
        // Setting day 1 first stops the month from rolling over. Without it, a current day of 31
        // followed by setMonth to February would move into March before setDate corrects the day.
        date.setDate(1);
        date.setYear(nDate.getYear() - 1900);
        // NormalizedDate months are 1-based, while Date months are 0-based.
        date.setMonth(nDate.getMonth() - 1);
        date.setDate(nDate.getDay());
        return date;
    }

    @SuppressWarnings("deprecation")
    public boolean isEqual(Date date) {
        // Only the calendar fields are compared, so any time of day matches. A null date gives
        // false.
        if (date != null && date.getYear() == nDate.getYear() - 1900
                && date.getMonth() == nDate.getMonth() - 1
                && date.getDate() == nDate.getDay()) {
            return true;
        }
        return false;
    }

    /**
     * Zero-pads the month and day to two digits, so year Y, month 3, day 5 gives Y followed by
     * "0305".
     */
    public String getDayId() {
        return "" + nDate.getYear() // NOPMD
                + (nDate.getMonth() < 10 ? ("0" + nDate.getMonth()) : nDate.getMonth())
                + (nDate.getDay() < 10 ? ("0" + nDate.getDay()) : nDate.getDay());
    }

    /**
     * Uses the same three fields as equals, so equal days hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + nDate.getDay();
        result = prime * result + nDate.getMonth();
        result = prime * result + nDate.getYear();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        JSMatrixDay other = (JSMatrixDay) obj;
        if (nDate.getDay() != other.nDate.getDay()) {
            return false;
        }
        if (nDate.getMonth() != other.nDate.getMonth()) {
            return false;
        }
        if (nDate.getYear() != other.nDate.getYear()) {
            return false;
        }
        return true;
    }

    public JSAbstractDate.NormalizedDate getNormalizedDate() {
        return nDate;
    }

}
