// Stand-in for the host's XML Schema type helpers: the xsd:dateTime format (e.g. 2026-03-02T09:30:00).
package com.cydevia.core.util.xml;

import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class XMLSchemaTypeHelper {

    public static final DateFormat DATE_TIME_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"));

    private XMLSchemaTypeHelper() {
    }

    /** An xsd:int or xsd:integer text. */
    public static int parseInteger(String text) throws DataFormatException {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new DataFormatException("Invalid integer: " + text);
        }
    }

    /** An xsd:boolean text: true, false, 1 or 0. */
    public static boolean parseBoolean(String text) throws DataFormatException {
        String t = text.trim();
        if ("true".equals(t) || "1".equals(t)) {
            return true;
        }
        if ("false".equals(t) || "0".equals(t)) {
            return false;
        }
        throw new DataFormatException("Invalid boolean: " + text);
    }

    /** An xsd:dateTime text; without a time zone it is local time. */
    public static java.util.Date parseDateTime(String text) throws DataFormatException {
        try {
            return javax.xml.datatype.DatatypeFactory.newInstance().newXMLGregorianCalendar(text.trim()).toGregorianCalendar().getTime();
        } catch (IllegalArgumentException | javax.xml.datatype.DatatypeConfigurationException e) {
            throw new DataFormatException("Invalid dateTime: " + text);
        }
    }
}
