// Stand-in for the host's number format that may be shared between threads: each use is synchronized on the wrapped format.
package com.cydevia.core.util.types;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class ThreadSafeNumberFormatWrapper extends NumberFormat {

    private static final long serialVersionUID = 1L;

    private final NumberFormat format;

    public ThreadSafeNumberFormatWrapper(NumberFormat format) {
        this.format = format;
    }

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        synchronized (format) {
            return format.format(number, toAppendTo, pos);
        }
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        synchronized (format) {
            return format.format(number, toAppendTo, pos);
        }
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        synchronized (format) {
            return format.parse(source, parsePosition);
        }
    }
}
