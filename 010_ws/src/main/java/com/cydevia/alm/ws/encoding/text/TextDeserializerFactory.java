/*
 * Axis factory producing TextDeserializer instances; the static create method builds the factory
 * from a Java class and XML type pair.
 */
package com.cydevia.alm.ws.encoding.text;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.DeserializerFactory;
import org.apache.axis.encoding.ser.BaseDeserializerFactory;

public class TextDeserializerFactory extends BaseDeserializerFactory {

	public TextDeserializerFactory(Class javaType, QName xmlType) {
		super(TextDeserializer.class, xmlType, javaType);
	}
	
	public static DeserializerFactory create(Class javaType, QName xmlType) {
		return new TextDeserializerFactory(javaType, xmlType);
	}

}
