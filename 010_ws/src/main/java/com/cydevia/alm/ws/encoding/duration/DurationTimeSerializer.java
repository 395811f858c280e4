/*
 * Writes a DurationTime as plain text by passing its toString form to a string SimpleSerializer.
 * The schema it publishes is a simple type restricted from xsd:string. The deserializer in this
 * package parses that same string form back into a duration.
 */
package com.cydevia.alm.ws.encoding.duration;

import com.cydevia.core.util.types.duration.DurationTime;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.ser.SimpleSerializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class DurationTimeSerializer implements Serializer {

    /**
     * One String-configured delegate per serializer instance does the element writing, so this
     * class only converts the value to text.
     */
    private Serializer delegetate = new SimpleSerializer(String.class, new QName("xsl", "string")); //$NON-NLS-1$ //$NON-NLS-2$

    @Override
    public void serialize(QName name, Attributes attributes, Object value, SerializationContext context) throws IOException {
        delegetate.serialize(name, attributes, ((DurationTime) value).toString(), context);
    }

    @Override
    public Element writeSchema(Class javaType, Types types) throws Exception {
        Element simpleType = types.createElement("simpleType");//$NON-NLS-1$
        Element restriction = types.createElement("restriction");//$NON-NLS-1$
        // A string base matches the text that serialize writes out.
        restriction.setAttribute("base", "xsd:string"); //$NON-NLS-1$ //$NON-NLS-2$
        simpleType.appendChild(restriction);

        return simpleType;
    }

    @Override
    public String getMechanismType() {
        return "Axis SAX Mechanism";
    }

}
