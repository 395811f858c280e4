/*
 * Axis deserializer factory that returns a new CustomFieldDeserializer for any mechanism string it
 * is given. It ignores its constructor arguments and takes its supported mechanisms from
 * EncodingConstants.
 */
package com.cydevia.alm.ws.encoding.customfields_new;

import com.cydevia.alm.ws.encoding.EncodingConstants;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.Deserializer;

import org.apache.axis.encoding.DeserializerFactory;

public class CustomFieldDeserializerFactory implements DeserializerFactory {

    public CustomFieldDeserializerFactory(Class javaType, QName xmlType) {
    }

    @Override
    public Deserializer getDeserializerAs(String arg0) {
        // A fresh instance on each call keeps the per-element key state apart between elements.
        return new CustomFieldDeserializer();
    }

    @Override
    public Iterator getSupportedMechanismTypes() {
        return EncodingConstants.getSupportedMechanismTypes();
    }
}
