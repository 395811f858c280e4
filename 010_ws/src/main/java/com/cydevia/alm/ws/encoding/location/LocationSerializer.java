/*
 * Writes a location as text: the value is cast to ILocation, removeRevision is called on it, and
 * the serialize result of that form becomes the string.
 */
package com.cydevia.alm.ws.encoding.location;

import com.cydevia.alm.ws.encoding.StringExtensionSerializer;
import com.cydevia.subterra.base.location.ILocation;

import org.apache.axis.encoding.SerializationContext;

public class LocationSerializer extends StringExtensionSerializer {

	@Override
	public String getValueAsString(Object value, SerializationContext context) {
		return ((ILocation) value).removeRevision().serialize();
	}

}
