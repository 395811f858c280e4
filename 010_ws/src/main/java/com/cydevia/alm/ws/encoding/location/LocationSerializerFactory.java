/*
 * Lets the serialization framework create LocationSerializer instances for the given Java class
 * and XML type.
 */
package com.cydevia.alm.ws.encoding.location;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseSerializerFactory;

public class LocationSerializerFactory extends BaseSerializerFactory {

	public LocationSerializerFactory(Class javaType, QName xmlType) {
		super(LocationSerializer.class, xmlType, javaType);
	}

}
