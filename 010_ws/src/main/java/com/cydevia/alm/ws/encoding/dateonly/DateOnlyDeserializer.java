/*
 * Parses an XML date with Axis's DateDeserializer, casts its result to Calendar, and wraps that
 * calendar's time in a DateOnly.
 */
package com.cydevia.alm.ws.encoding.dateonly;

import com.cydevia.core.util.types.DateOnly;

import java.util.Calendar;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.DateDeserializer;

public class DateOnlyDeserializer extends DateDeserializer {

    public DateOnlyDeserializer(Class javaType, QName xmlType) {
        super(javaType, xmlType);
    }

    @Override public Object makeValue(String source) {
        return new DateOnly(((Calendar) super.makeValue(source)).getTime());
    }

}
