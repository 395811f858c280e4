/*
 * Encodes CustomField values for Axis and describes them in generated schema. serialize writes the
 * three child elements, resolves the value's wire type from the parent item's field prototype
 * through the shared custom field mapping, and then forward-maps the value.
 * CustomFieldDeserializer calls getCustomFieldMapping too and runs the reverse mapping, so any
 * change to type resolution here must be matched there.
 */
package com.cydevia.alm.ws.encoding.customfields;

import com.cydevia.alm.ws.encoding.CydeviaTypeResolverRegistry;
import com.cydevia.alm.ws.mapping.FieldMapping;
import com.cydevia.alm.ws.mapping.MappingException;
import com.cydevia.alm.ws.mapping.MappingRegistry;
import com.cydevia.alm.ws.mapping.ObjectMapping;
import com.cydevia.subterra.base.data.model.IType;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.MessageContext;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a custom field as key, parentItemURI and value, encoding the value with the type mapped
 * from the parent's field prototype.
 */
public class CustomFieldSerializer implements Serializer {

	/**
	 * The name under which the custom field object mapping is registered in MappingRegistry.
	 */
	static final String MAPPING_PROTYPE = "custom.field";
	
    /**
     * Gets the custom field object mapping and picks the field mapping keyed by the type's string
     * form.
     */
    static FieldMapping getCustomFieldMapping(IType type, MessageContext ctx) {
        ObjectMapping mapping = MappingRegistry.getInstance().getMapping(MAPPING_PROTYPE);
        FieldMapping fieldMapping = mapping.getFieldMapping(type.toString(), type);
        return fieldMapping;
    }

    @Override
    public void serialize(QName name, Attributes attributes, Object value,
            SerializationContext context) throws IOException {
        CustomField customField = (CustomField)value;
        // Opens the wrapper element, which endElement closes after the value has been written.
        context.startElement(name, attributes);

        final String key = customField.getKey();
        // The key and the URI are written first, so a reader can resolve the value's type before
        // parsing it.
        context.serialize(new QName("http://ws.cydevia.com/TrackerWebService-types", "key"), new AttributesImpl(), key);
        context.serialize(new QName("http://ws.cydevia.com/TrackerWebService-types", "parentItemURI"), new AttributesImpl(), customField.getParentItemURI());
        MessageContext messageContext = context.getMessageContext();
        // Requires the parent to be set; the prototype of the field named by the key supplies the
        // stored type.
        IType type = customField.getParent().getCustomFieldPrototype(key).getType();
        final FieldMapping fieldMapping = getCustomFieldMapping(type, messageContext);
        try {
            // A mapping failure becomes an IOException that carries only the message text.
            type = fieldMapping.mapIType(type);
        } catch (MappingException e) {
            throw new IOException("Failed to serialize custom field: " + e.getMessage());
        }
        // The Java class and the XML QName come from the mapped type, matching what the
        // deserializer picks.
        Class javaType = CydeviaTypeResolverRegistry.getInstance().findJavaType(type);
        QName xmlType = CydeviaTypeResolverRegistry.getInstance().getTypeQName(type);
        try {
            // The value is forward-mapped before writing. The two trailing TRUE flags ask Axis to
            // send null values and to send an explicit type, which matters because the schema
            // leaves the value element untyped.
            context.serialize(new QName("http://ws.cydevia.com/TrackerWebService-types", "value"), new AttributesImpl(),
                    fieldMapping.mapValue(customField.getValue())
                    , xmlType, javaType, Boolean.TRUE, Boolean.TRUE);
        } catch (MappingException e) {
            throw new IOException("Mapping failed: " + e.getMessage());
        }       
        context.endElement();
    }

    @Override
    public Element writeSchema(Class javaType, Types types) throws Exception {
        Element complexType = types.createElement("complexType");
        Element sequence = types.createElement("sequence");
        Document doc = complexType.getOwnerDocument();
        complexType.appendChild(sequence);
        // The elements in the order serialize writes them; the value is nillable with no fixed type.
        sequence.appendChild(types.createElement("key", types.writeType(String.class), false, false, doc));
        sequence.appendChild(types.createElement("parentItemURI", types.writeType(String.class), false, false, doc));
        sequence.appendChild(types.createElement("value", null, true, false, doc));        	
        return complexType;
    }

    @Override
    public String getMechanismType() {
        // Reports the Axis SAX mechanism.
        return "Axis SAX Mechanism";
    }

}
