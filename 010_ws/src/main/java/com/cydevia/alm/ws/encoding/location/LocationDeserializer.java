package com.cydevia.alm.ws.encoding.location;

import com.cydevia.subterra.base.location.Location;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.SimpleDeserializer;

public class LocationDeserializer extends SimpleDeserializer {

	/**
	 * Constructor.
	 * 
	 * @param javaType the target class
	 * @param xmlType the QName of the element being deserialized
	 */
	public LocationDeserializer(Class javaType, QName xmlType) {
		super(javaType, xmlType);
	}

	/**
	 * Parses the XML text into a Location. Any exception thrown while parsing propagates to Axis.
	 */
	@Override
	public Object makeValue(String source) throws Exception {
		return Location.deserializeLocation(source);
	}

}
