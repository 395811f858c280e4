// Stand-in for the host index's conversion of values to index text: its formats of dates (days as the stand-in's queries compare them).
package com.cydevia.subterra.index.ext;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class DefaultStringValuesConvertor {

    /** A day, "yyyyMMdd". */
    public static final DateFormat DATE_ONLY_FORMAT = new SimpleDateFormat("yyyyMMdd");

    /** A moment, "yyyyMMddHHmmss". */
    public static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

    private DefaultStringValuesConvertor() {
    }
}
