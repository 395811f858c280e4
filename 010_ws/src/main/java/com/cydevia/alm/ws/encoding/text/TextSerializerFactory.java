/*
 * Axis factory producing TextSerializer instances built with the Java class and XML type given
 * here; create offers the same through a static method.
 */
package com.cydevia.alm.ws.encoding.text;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializerFactory;
import org.apache.axis.encoding.ser.BaseSerializerFactory;

public class TextSerializerFactory extends BaseSerializerFactory {

	public TextSerializerFactory(Class javaType, QName xmlType) {
		super(TextSerializer.class, xmlType, javaType);
	}

	public static SerializerFactory create(Class javaType, QName xmlType) {
		return new TextSerializerFactory(javaType, xmlType);
	}
}
