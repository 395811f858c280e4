// Stand-in for the host persistence's text form of primitive values: numbers and booleans as Java prints them,
// dates as xsd:dateTime, date-only as yyyy-MM-dd, time-only as HH:mm:ss, durations and currency as their own text.
package com.cydevia.subterra.persistence.serialization;

import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.base.data.object.ParseException;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

public class PrimitiveValueSerializer implements IPrimitiveValueSerializer {

    private static final String DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    public Object deserializeValue(String text, String typeName) throws ParseException {
        if (text == null) {
            return null;
        }
        try {
            switch (typeName) {
                case "java.lang.String":
                    return text;
                case "java.lang.Integer":
                case "int":
                    return Integer.valueOf(text.trim());
                case "java.lang.Long":
                case "long":
                    return Long.valueOf(text.trim());
                case "java.lang.Float":
                case "float":
                    return Float.valueOf(text.trim());
                case "java.lang.Double":
                case "double":
                    return Double.valueOf(text.trim());
                case "java.lang.Boolean":
                case "boolean":
                    return Boolean.valueOf(text.trim());
                case "java.util.Date":
                    return javax.xml.datatype.DatatypeFactory.newInstance().newXMLGregorianCalendar(text.trim()).toGregorianCalendar().getTime();
                case "com.cydevia.core.util.types.DateOnly":
                    return new DateOnly(LocalDate.parse(text.trim()));
                case "com.cydevia.core.util.types.TimeOnly":
                    return new TimeOnly(new SimpleDateFormat("HH:mm:ss").parse(text.trim()));
                case "com.cydevia.core.util.types.duration.DurationTime":
                    return DurationTime.fromString(text.trim());
                case "com.cydevia.core.util.types.Currency":
                    return new Currency(new BigDecimal(text.trim()));
                case "com.cydevia.core.util.types.Text":
                    return new Text("text/html", text);
                default:
                    throw new ParseException("No text form for values of type " + typeName);
            }
        } catch (ParseException e) {
            throw e;
        } catch (Exception e) {
            throw new ParseException(e);
        }
    }

    public String serializeValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_TIME).format((Date) value);
        }
        if (value instanceof Text) {
            return ((Text) value).getContent();
        }
        return value.toString();
    }
}
