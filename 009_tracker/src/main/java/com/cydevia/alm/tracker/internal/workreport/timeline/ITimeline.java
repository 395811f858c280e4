/*
 * Contract for a timeline over a range of days: init fixes the range, getTimelines returns rows of
 * TimeUnit, and getIndex maps a day to its position. TimeUnit holds a label, an optional date span
 * and a size counting how many units of the finest row it covers.
 */
package com.cydevia.alm.tracker.internal.workreport.timeline;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public interface ITimeline {

    /**
     * In AbstractTimeline, calling getTimelines or getIndex before init throws
     * IllegalStateException.
     */
    void init(Calendar start, Calendar finish);

    /**
     * Each row is one level of the scale; in the shown implementations, row 0 is the finest level.
     */
    TimeUnit[][] getTimelines();

    /**
     * Returns the index of given day on the timeline.
     *
     * @return index of the day
     */
    int getIndex(Calendar date);

    public static class TimeUnit {

        private String label;

        private int size;

        private Date start;

        private Date finish;

        /**
         * Used where a unit has no date span, as for the month and year rows of the day timeline.
         */
        public TimeUnit(String label, int size) {
            this(label, null, null, size);
        }

        /**
         * @param start null or start of the time span
         * @param finish null or finish of the time span
         * @param size number of "unit time units" that fit into this one
         */
        public TimeUnit(String label, Date start, Date finish, int size) {
            this.label = label;
            this.start = start;
            this.finish = finish;
            this.size = size;
        }

        public Date getStart() {
            return start;
        }

        public Date getFinish() {
            return finish;
        }

        public String getLabel() {
            return label;
        }

        public int getSize() {
            return size;
        }

        @Override
        public int hashCode() {
            // Null dates hash to 0 through the helper, so units without a span can still be
            // hashed.
            return hashCode(start) * 2 + hashCode(finish) + size * 2 + label.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof TimeUnit)) {
                return false;
            }
            TimeUnit other = (TimeUnit) obj;
            // Dates are compared null-safely; two units match only if label, span and size all
            // agree.
            if (equal(this.start, other.start)
                    && equal(this.finish, other.finish)
                    && this.size == other.size
                    && this.label.equals(other.label)) {
                return true;
            }
            return false;
        }
        /**
         * Formats the span ends as year-month-day for toString.
         */
        private static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

        @Override
        public String toString() {
            // A missing date prints as a single space.
            String startStr = start != null ? DATE_FORMAT.format(start) : " ";
            String finishStr = finish != null ? DATE_FORMAT.format(finish) : " ";
            return new StringBuilder("TimeUnit[").append(label).append(",").
                    append(startStr).append("/").append(finishStr).append(", ").
                    append(size).append("]").toString();
        }

        private boolean equal(Object a, Object b) {
            return a != null ? a.equals(b) : b == null;
        }

        private int hashCode(Object obj) {
            return obj != null ? obj.hashCode() : 0;
        }
    }
}
