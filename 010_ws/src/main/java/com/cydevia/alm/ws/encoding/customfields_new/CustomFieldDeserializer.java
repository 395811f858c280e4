/*
 * Turns a custom-field XML element into a CustomField and sets it as this deserializer's value.
 * The "key" child is read as a String into the key field. When the "value" child starts, the
 * parent object's type for that key picks the field mapping, and the mapped type picks the Axis
 * deserializer for the content. The parsed value is reverse-mapped against the field's current
 * value on the parent object, then wrapped with the key and mapped type. The key child must come
 * before the value child.
 */
package com.cydevia.alm.ws.encoding.customfields_new;

import com.cydevia.alm.ws.encoding.ParentAwareDeserializer;
import com.cydevia.alm.ws.encoding.CydeviaTypeResolverRegistry;
import com.cydevia.alm.ws.mapping.FieldMapping;
import com.cydevia.alm.ws.mapping.MappingException;
import com.cydevia.subterra.base.data.model.IType;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.Target;
import org.apache.axis.message.SOAPHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CustomFieldDeserializer extends ParentAwareDeserializer {

    /**
     * Filled in by the key child's target and read when the value child starts, so it holds state
     * across the children of one element.
     */
    private String key;


    @Override
    public SOAPHandler onStartChild(String namespace, String localName, String prefix, Attributes attributes, DeserializationContext context) throws SAXException {
        Deserializer handler = null;

        // A child other than "key" or "value" leaves handler null, so onStartChild returns null
        // for it.
        if (localName.equals("key")) {
            // get de deserializer for String as Java Class
            handler = context.getDeserializerForClass(String.class);
            handler.registerValueTarget(new Target() {
                public void set(Object value) throws SAXException {
                    key = (String) value;
                }
            });

            addChildDeserializer(handler);
        } else if (localName.equals("value")) {
            if (key == null) {
                throw new SAXException("Expected key as first element!");
            }

            // The value's type comes from the parent object's field for this key, not from
            // anything in the XML, so the parent accessor and object must already be set.
            IType sourceType = getParentAccessor().getCustomFieldType(getParentObject(), key);
            // This is the same mapping lookup the serializer uses, so writing and reading pass
            // through one FieldMapping per type.
            final FieldMapping mapping = CustomFieldSerializer.getCustomFieldMapping(sourceType);

            final IType type;
            try {
                type = mapping.mapIType(sourceType);
            } catch (MappingException e) {
                throw new SAXException(e);
            }

            Class javaType = CydeviaTypeResolverRegistry.getInstance().findJavaType(type);
            // The field's current value is read before the child is parsed, because reverseMapping
            // receives it together with the new value.
            final Object oldValue = getParentAccessor().getFieldValue(key, getParentObject());
            QName xmlType = CydeviaTypeResolverRegistry.getInstance().getTypeQName(type);
            // Both the Java class and the XML QName come from the mapped type, not from the raw
            // source type.
            handler = context.getDeserializer(javaType, xmlType);
            if (handler == null) {
                throw new SAXException(("Unsupported type: " + javaType + ", " + xmlType));
            }
            handler.registerValueTarget(new Target() {
                public void set(Object value) throws SAXException {
                    try {
                        value = mapping.reverseMapping(value, oldValue);
                        CustomField customField = new CustomField(key, value, type);
                        // The mapped type, not the parent's source type, is stored in the result,
                        // matching what the serializer mapped on output.
                        setValue(customField);
                    } catch (MappingException e) {
                        throw new SAXException("Mapping failed.", e);
                    }
                }
            });

            addChildDeserializer(handler);
        }
        return (SOAPHandler) handler;
    }
}
