/*
 * Reads a simple text element as a duration by passing the string to DurationTimeFactory's parser.
 * A parse failure is thrown out of makeValue as an exception.
 */
package com.cydevia.alm.ws.encoding.duration;

import com.cydevia.core.util.types.duration.DurationTimeFactory;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.SimpleDeserializer;

public class DurationTimeDeserializer extends SimpleDeserializer {

    public DurationTimeDeserializer(Class javaType, QName xmlType) {
        super(javaType, xmlType);
    }

    @Override
    public Object makeValue(String source) throws Exception {
        return DurationTimeFactory.durationTime().parseDuration(source);
    }

}
