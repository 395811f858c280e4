/*
 * Supplies Axis with SubterraUriDeserializer instances; the base factory takes the XML type before
 * the Java type.
 */
package com.cydevia.alm.ws.encoding.subterrauri;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseDeserializerFactory;

public class SubterraUriDeserializerFactory extends BaseDeserializerFactory {

	public SubterraUriDeserializerFactory(Class javaType, QName xmlType) {
		super(SubterraUriDeserializer.class, xmlType, javaType);
	}

}
