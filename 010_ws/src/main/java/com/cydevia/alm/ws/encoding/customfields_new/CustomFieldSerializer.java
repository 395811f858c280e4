/*
 * Writes a CustomField as an element holding a "key" child and a "value" child. The field's IType
 * is mapped through the FieldMapping registered under the "custom.field" object mapping. That
 * mapped type decides the Java class and XML type QName for the value, and mapValue converts the
 * value itself. getCustomFieldMapping is also called by the deserializer, so both directions use
 * the same mapping for a type. writeSchema declares key as a string and value as a nillable
 * element with no fixed type.
 */
package com.cydevia.alm.ws.encoding.customfields_new;

import com.cydevia.alm.ws.encoding.CydeviaTypeResolverRegistry;
import com.cydevia.alm.ws.mapping.FieldMapping;
import com.cydevia.alm.ws.mapping.MappingException;
import com.cydevia.alm.ws.mapping.MappingRegistry;
import com.cydevia.alm.ws.mapping.ObjectMapping;
import com.cydevia.subterra.base.data.model.IType;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class CustomFieldSerializer implements Serializer {

    /**
     * Name under which the object mapping for custom fields is looked up in MappingRegistry.
     */
    static final String MAPPING_PROTYPE = "custom.field";

    static FieldMapping getCustomFieldMapping(IType type) {
        ObjectMapping mapping = MappingRegistry.getInstance().getMapping(MAPPING_PROTYPE);
        // The type's toString form serves as the field name inside that object mapping, so each
        // distinct type string can carry its own mapping.
        FieldMapping fieldMapping = mapping.getFieldMapping(type.toString(), type);
        return fieldMapping;
    }


    @Override
    public void serialize(QName name, Attributes attributes, Object value, SerializationContext context) throws IOException {

        CustomField customField = (CustomField) value;

        // The key is written first, which is the order the deserializer requires.
        context.startElement(name, attributes);
        context.serialize(new QName("http://ws.tracker.example/TrackerWebService-types", "key"), new AttributesImpl(), customField.getKey());

        IType type = customField.getType();
        FieldMapping fieldMapping = getCustomFieldMapping(type);

        try {
            type = fieldMapping.mapIType(type);
        } catch (MappingException e) {
            throw new IOException("Failed to serialize custom field: " + e.getMessage());
        }

        Class javaType = CydeviaTypeResolverRegistry.getInstance().findJavaType(type);
        QName xmlType = CydeviaTypeResolverRegistry.getInstance().getTypeQName(type);
        try {
            // The two TRUE flags ask Axis to write a null value as a nil element and to emit the
            // xsi:type. This matters because the schema gives "value" no fixed type.
            context.serialize(new QName("http://ws.tracker.example/TrackerWebService-types", "value"), new AttributesImpl(), fieldMapping.mapValue(customField.getValue()), xmlType, javaType, Boolean.TRUE, Boolean.TRUE);
        } catch (MappingException e) {
            throw new IOException("Mapping failed: " + e.getMessage());
        }

        context.endElement();
    }

    @Override
    public Element writeSchema(Class javaType, Types types) throws Exception {
        Element complexType = types.createElement("complexType"); //$NON-NLS-1$
        Element sequence = types.createElement("sequence"); //$NON-NLS-1$
        Document doc = complexType.getOwnerDocument();
        complexType.appendChild(sequence);

        sequence.appendChild(types.createElement("key", types.writeType(String.class), false, false, doc)); //$NON-NLS-1$
        // Value is nullable and has no declared type, since its content type varies per custom
        // field.
        sequence.appendChild(types.createElement("value", null, true, false, doc)); //$NON-NLS-1$

        return complexType;
    }

    @Override
    public String getMechanismType() {
        return "Axis SAX Mechanism";
    }
}
