// Stand-in for the host's date format that may be shared between threads: each use is synchronized on the wrapped format.
package com.cydevia.core.util.types;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Date;

public class ThreadSafeDateFormatWrapper extends DateFormat {

    private static final long serialVersionUID = 1L;

    private final DateFormat format;

    public ThreadSafeDateFormatWrapper(DateFormat format) {
        this.format = format;
        this.calendar = format.getCalendar();
        this.numberFormat = format.getNumberFormat();
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        synchronized (format) {
            return format.format(date, toAppendTo, fieldPosition);
        }
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        synchronized (format) {
            return format.parse(source, pos);
        }
    }
}
