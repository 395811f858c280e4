/*
 * Parses time text into a TimeOnly, falling back to a dateTime parse when the text is not a plain
 * time. The superclass is set up with Axis Time as its Java type, so super.makeValue yields a
 * Time. If that parse throws NumberFormatException, the text is parsed again as a dateTime, and
 * the resulting Calendar supplies the instant.
 */
package com.cydevia.alm.ws.encoding.timeonly;

import com.cydevia.core.util.types.TimeOnly;

import java.util.Calendar;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;
import org.apache.axis.encoding.ser.CalendarDeserializer;
import org.apache.axis.encoding.ser.SimpleDeserializer;
import org.apache.axis.types.Time;
import org.apache.log4j.Logger;

public class TimeOnlyDeserializer extends SimpleDeserializer {

    private static final Logger LOG = Logger.getLogger(TimeOnlyDeserializer.class);

    public TimeOnlyDeserializer(Class javaType, QName xmlType) {
        // The javaType argument is ignored.
        super(Time.class, xmlType);
    }

    @Override
    public Object makeValue(String source) throws Exception {
        CalendarDeserializer calendarDeserializer = new CalendarDeserializer(Calendar.class, Constants.XSD_DATETIME);
        TimeOnly result;
        try {
            Time time = (Time) super.makeValue(source);
            result = new TimeOnly(time.getAsCalendar().getTime());
        } catch (NumberFormatException e) {
            LOG.debug("Received unexpected time: " + source + ". Trying to deserialize as DateTime", e);
            Calendar date = (Calendar) calendarDeserializer.makeValue(source);
            result = new TimeOnly(date.getTime());
        }
        return result;
    }
}
