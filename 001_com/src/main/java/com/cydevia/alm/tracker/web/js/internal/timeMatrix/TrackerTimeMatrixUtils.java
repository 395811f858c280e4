/*
 * Turns an interval constant into the moment that many days before now: 7 days for
 * "interval_lastweek", 14 for "interval_last2weeks" and 30 for "interval_lastmonth". Any other
 * value, null included, throws a RuntimeException.
 */
package com.cydevia.alm.tracker.web.js.internal.timeMatrix;

import java.util.Date;

public class TrackerTimeMatrixUtils {

    /**
     * Milliseconds in one day.
     */
    private static final int ONE_DAY = 86400000;

    public Date getDateFrom(String timeMatrixConstant) {
        Date now = new Date();
        if ("interval_lastweek".equals(timeMatrixConstant)) {
            return new Date(now.getTime() - (ONE_DAY * 7));
        } else if ("interval_last2weeks".equals(timeMatrixConstant)) {
            // 2 * 86400000 * 7 = 1,209,600,000, which still fits in an int.
            return new Date(now.getTime() - (2 * ONE_DAY * 7));
        } else if ("interval_lastmonth".equals(timeMatrixConstant)) {
            // 30 days is 2,592,000,000 ms, above the int maximum. The L suffix keeps this product
            // in long arithmetic.
            return new Date(now.getTime() - (ONE_DAY * 30L));
        }

        throw new RuntimeException("Unsupported conversion in TimeMatrix");
    }
}
