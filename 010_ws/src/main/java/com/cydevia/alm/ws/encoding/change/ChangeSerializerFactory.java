/*
 * Serializer factory for change beans; it passes the given Java and XML types, its own empty
 * IGNORES set and a true flag to CustomizableBeanSerializerFactory.
 */
package com.cydevia.alm.ws.encoding.change;

import com.cydevia.alm.ws.encoding.CustomizableBeanSerializerFactory;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

@SuppressWarnings({"rawtypes", "unchecked" })
public class ChangeSerializerFactory extends CustomizableBeanSerializerFactory {

    private static final Set IGNORES = new HashSet();
        
    public ChangeSerializerFactory(Class javaType, QName xmlType) {
        super(javaType, xmlType, IGNORES, true);
    }

}
