// Stand-in for the host's value serializer contract of fact base XML files.
package com.cydevia.qcentre.factbase.serialization;

public interface ISerializationTools {

    /** Written as the value's type attribute; selects this serializer when loading. */
    Object getTypeId();

    boolean matchValue(Object value);

    Object deserialize(String text);

    String serialize(Object value);
}
