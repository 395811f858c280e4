/*
 * Reads typed values from named child elements of a DOM element. Each typed getter goes through
 * getSimpleValue and falls back to a default (null, false or 0) when the child is absent, while
 * time and date text is parsed with the shared format wrappers into millisecond values.
 */
package com.cydevia.alm.tracker.internal.calendar;

import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.core.util.xml.DOMHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

class CalendarXMLUtils {

    /**
     * Only the hour, minute and second fields of the parsed result are used afterwards, so the
     * date part it carries does not matter.
     */
    private static final DateFormat TIME_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("HH:mm:ss"));

    private static final DateFormat DATE_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"));

    public static String getSimpleValue(@NotNull Element element, @NotNull String name) {
        Element el = DOMHelper.getContainedElement(element, name);
        if (el != null) {
            return DOMHelper.getContainedText(el);
        }
        return null;
    }

    public static boolean getSimpleValueAsBoolean(@NotNull Element element, @NotNull String name) {
        String strValue = getSimpleValue(element, name);
        // Only the exact text "1" counts as true; "true", "0", other text or an absent element all
        // give false.
        if (strValue != null && strValue.equals("1")) {
            return true;
        }
        return false;
    }

    public static int getSimpleValueAsInt(@NotNull Element element, @NotNull String name) {
        String strValue = getSimpleValue(element, name);
        if (strValue != null) {
            // Non-numeric text throws NumberFormatException instead of falling back to 0.
            return Integer.valueOf(strValue);
        }
        return 0;
    }

    public static long getSimpleValueAsTimeOnly(@NotNull Element element, @NotNull String name) throws ParseException {
        String strValue = getSimpleValue(element, name);
        if (strValue != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(TIME_FORMAT.parse(strValue));
            int h = calendar.get(Calendar.HOUR_OF_DAY);
            int m = calendar.get(Calendar.MINUTE);
            int s = calendar.get(Calendar.SECOND);
            // Milliseconds since midnight, e.g. "08:30:15" gives (8*3600 + 30*60 + 15) * 1000 =
            // 30615000.
            return (h * 60 * 60 + m * 60 + s) * 1000;
        }
        return 0;
    }

    public static long getSimpleValueAsDateTime(@NotNull Element element, @NotNull String name) throws ParseException {
        String strValue = getSimpleValue(element, name);
        if (strValue != null) {
            return DATE_FORMAT.parse(strValue).getTime();
        }
        return 0;
    }

}
