/*
 * Writes a TimeOnly as time text by copying its date into a Calendar in the default time zone and
 * letting Axis Time format it. The superclass is built around Time, so the javaType argument is
 * unused.
 */
package com.cydevia.alm.ws.encoding.timeonly;

import com.cydevia.core.util.types.TimeOnly;

import java.util.Calendar;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.ser.SimpleSerializer;
import org.apache.axis.types.Time;

public class TimeOnlySerializer extends SimpleSerializer {

    public TimeOnlySerializer(Class javaType, QName xmlType) {
        super(Time.class, xmlType);
    }

    @Override
    public String getValueAsString(Object value, SerializationContext context) {
        Calendar time = Calendar.getInstance();
        time.setTime(((TimeOnly) value).getDate());
        return new Time(time).toString();
    }

}
