/*
 * Bean serializer factory for enumeration types that passes an empty set and true, along with the
 * Java and XML types, to CustomizableBeanSerializerFactory.
 */
package com.cydevia.alm.ws.encoding.enumerations;

import com.cydevia.alm.ws.encoding.CustomizableBeanSerializerFactory;

import java.util.Collections;

import javax.xml.namespace.QName;

public class EnumTypeSerializerFactory extends CustomizableBeanSerializerFactory {

    public EnumTypeSerializerFactory(Class javaType, QName xmlType) {
        super(javaType, xmlType, Collections.EMPTY_SET, true);
    }
}
