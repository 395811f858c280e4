// Stand-in for the host persistence's serializer of values of a type to and from text.
package com.cydevia.subterra.persistence.serialization;

import com.cydevia.subterra.base.data.object.ParseException;

public interface ISimplePrimitiveValueSerializer {

    Object deserializeValue(String text, Class type) throws ParseException;

    String serializeValue(Object value);
}
