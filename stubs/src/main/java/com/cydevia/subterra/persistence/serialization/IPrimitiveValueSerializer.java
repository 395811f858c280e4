// Stand-in for the host persistence's serializer of primitive field values to and from their stored text, by type name.
package com.cydevia.subterra.persistence.serialization;

import com.cydevia.subterra.base.data.object.ParseException;

public interface IPrimitiveValueSerializer {

    /** The value of the type (a Java class name such as "java.lang.Integer") that the text stands for. */
    Object deserializeValue(String text, String typeName) throws ParseException;

    String serializeValue(Object value);
}
