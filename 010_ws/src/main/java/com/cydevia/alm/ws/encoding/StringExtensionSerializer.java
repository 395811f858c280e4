/*
 * Writes a value as its toString text by handing that string to an Axis SimpleSerializer for
 * String, and describes the type in generated schema as a restriction of xsd:string.
 * PrimitiveTypeResolver uses it, through its factory, for SubterraURI and DurationTime.
 */
package com.cydevia.alm.ws.encoding;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.SimpleValueSerializer;
import org.apache.axis.encoding.ser.SimpleSerializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class StringExtensionSerializer implements SimpleValueSerializer
{
    private Serializer delegetate;

    public StringExtensionSerializer()
    {
        this.delegetate = new SimpleSerializer(String.class, new QName("xsl", "string"));
    }

    public void serialize(QName name, Attributes attributes, Object value, SerializationContext context) throws IOException
    {
        this.delegetate.serialize(name, attributes, this.getValueAsString(value, context), context);
    }

    /**
     * Expects a non-null value, since toString is called on it directly.
     */
    public String getValueAsString(Object value, SerializationContext context)
    {
        return value.toString();
    }

    /**
     * Returns a simpleType whose restriction has base xsd:string and no facets.
     */
    public Element writeSchema(Class javaType, Types types) throws Exception
    {
        Element simpleType = types.createElement("simpleType");
        Element restriction = types.createElement("restriction");
        restriction.setAttribute("base", "xsd:string");
        simpleType.appendChild(restriction);
        
        return simpleType;
    }

    public String getMechanismType()
    {
        return "Axis SAX Mechanism";
    }
}
