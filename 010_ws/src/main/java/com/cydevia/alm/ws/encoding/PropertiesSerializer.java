package com.cydevia.alm.ws.encoding;

import java.io.IOException;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a map of properties as a sequence of property elements, each with a key and a value
 * element holding their text.
 */
public class PropertiesSerializer implements Serializer {

    private static final long serialVersionUID = 1L;

    /**
     * Its namespace qualifies the property, key and value elements. With no xmlType they are
     * written unqualified.
     */
    private final QName xmlType;

    public PropertiesSerializer(Class javaType, QName xmlType) {
        this.xmlType = xmlType;
    }

    @Override
    public void serialize(QName name, Attributes attributes, Object value, SerializationContext context) throws IOException {
        context.startElement(name, attributes);
        String ns = xmlType != null ? xmlType.getNamespaceURI() : "";
        // The value must be a Map, or this throws ClassCastException. An empty map writes just the
        // outer element, and entries follow the map's iteration order.
        for (Object o : ((Map) value).entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            context.startElement(new QName(ns, "property"), new AttributesImpl());
            // String.valueOf writes a null key as the text "null".
            context.serialize(new QName(ns, "key"), new AttributesImpl(), String.valueOf(entry.getKey()));
            // A null value stays null, which the nillable value element in writeSchema allows.
            context.serialize(new QName(ns, "value"), new AttributesImpl(),
                    entry.getValue() != null ? entry.getValue().toString() : null);
            context.endElement();
        }
        context.endElement();
    }

    @Override
    public Element writeSchema(Class javaType, Types types) throws Exception {
        Element complexType = types.createElement("complexType"); //$NON-NLS-1$
        Document doc = complexType.getOwnerDocument();
        Element sequence = types.createElement("sequence"); //$NON-NLS-1$
        complexType.appendChild(sequence);

        // Optional and repeatable, so an empty map is valid against this schema.
        Element property = types.createElement("element"); //$NON-NLS-1$
        property.setAttribute("name", "property"); //$NON-NLS-1$
        property.setAttribute("minOccurs", "0"); //$NON-NLS-1$
        property.setAttribute("maxOccurs", "unbounded"); //$NON-NLS-1$
        Element propertyType = types.createElement("complexType"); //$NON-NLS-1$
        Element propertySequence = types.createElement("sequence"); //$NON-NLS-1$
        propertySequence.appendChild(types.createElement("key", types.writeType(String.class), false, false, doc)); //$NON-NLS-1$
        // Only value is nillable, matching serialize, which may write a null value but never a
        // null key.
        propertySequence.appendChild(types.createElement("value", types.writeType(String.class), true, false, doc)); //$NON-NLS-1$
        propertyType.appendChild(propertySequence);
        property.appendChild(propertyType);
        sequence.appendChild(property);
        return complexType;
    }

    @Override
    public String getMechanismType() {
        return "Axis SAX Mechanism";
    }
}
