/*
 * Converts LogEventSeverity values to and from text for persistence. Deserializing rejects target
 * types that are not severities, maps null text to null and wraps fromString failures in
 * ParseException; serializing writes the severity's name.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.platform.jobs.ILogEvent.LogEventSeverity;
import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.persistence.serialization.ISimplePrimitiveValueSerializer;

public class LogEventSeverityPrimitiveValueSerializer implements ISimplePrimitiveValueSerializer {

	public Object deserializeValue(String text, Class type) throws ParseException {
		if (type == null)
			throw new IllegalArgumentException("type is null");
		else if (!LogEventSeverity.class.isAssignableFrom(type))
			throw new ParseException("Unsupported type: " + type);
		
		if (text == null)
			return null;
		
		try {
			return LogEventSeverity.fromString(text);
		} catch (IllegalArgumentException e) {
			throw new ParseException(e);
		}
	}

	public String serializeValue(Object value) {
		// Null becomes an empty string, while deserializeValue maps only null text to null, so
		// empty text is passed to fromString.
		if (value == null)
			return "";
		else
			return ((LogEventSeverity) value).getName();
	}

}
