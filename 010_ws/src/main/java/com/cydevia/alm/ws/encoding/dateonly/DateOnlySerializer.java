/*
 * Writes a DateOnly by handing its underlying date to Axis's DateSerializer, so the text matches
 * ordinary date output.
 */
package com.cydevia.alm.ws.encoding.dateonly;

import com.cydevia.core.util.types.DateOnly;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.ser.DateSerializer;

public class DateOnlySerializer extends DateSerializer {
    @Override public String getValueAsString(Object value, SerializationContext context) {
        return super.getValueAsString(((DateOnly) value).getDate(), context);
    }
}
