/*
 * Rebuilds a CustomField from its key, parentItemURI and value child elements. The key and the URI
 * are parsed as plain types and stored through value targets. When the value element starts, the
 * parent item is loaded through the data service and the field's type is resolved and mapped the
 * same way CustomFieldSerializer does it. A deserializer for that type then parses the value,
 * which is reverse-mapped using the item's current value. Because the value step reads the stored
 * key and URI, both of those elements must come before value.
 */
package com.cydevia.alm.ws.encoding.customfields;

import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.ws.encoding.CydeviaTypeResolverRegistry;
import com.cydevia.alm.ws.mapping.FieldMapping;
import com.cydevia.alm.ws.mapping.MappingException;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IType;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.DeserializerImpl;
import org.apache.axis.encoding.Target;
import org.apache.axis.message.SOAPHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CustomFieldDeserializer extends DeserializerImpl {

    private IDataService dataService;
    
    public CustomFieldDeserializer(IDataService dataService) {
        this.dataService = dataService;
        // Each instance owns one CustomField that the child targets fill in; this object is the
        // result returned to Axis.
        this.setValue(new CustomField());
    }

    @Override
    public SOAPHandler onStartChild(String namespace, final String localName,
            String prefix, Attributes attributes, DeserializationContext context)
            throws SAXException {
        // The handler stays null for any child name other than the three handled below, and in
        // that case null is returned.
        Deserializer handler = null;
        if (localName.equals("key")) {
            handler = context.getDeserializerForClass(String.class);
            // The target runs once the child string has been parsed, and stores it as the key.
            handler.registerValueTarget(new Target() {
                @Override
                public void set(Object value) throws SAXException {
                    getCustomValue().setKey((String)value);
                }
            });
            addChildDeserializer(handler);
        } else if (localName.equals("parentItemURI")) {
            handler = context.getDeserializerForClass(SubterraURI.class);
            handler.registerValueTarget(new Target() {
                @Override
                public void set(Object value) throws SAXException {
                    getCustomValue().setParentItemURI((SubterraURI)value);
                }
            });
            addChildDeserializer(handler);
        } else if (localName.equals("value")) {
            // Reads the key and URI set by earlier children; if either element is missing or
            // arrives after value, loading stops with a SAXException.
            final SubterraURI parentItemURI = getCustomValue().getParentItemURI();
            final String key = getCustomValue().getKey();
            if (key==null || parentItemURI==null) {
                throw new SAXException("Key or parentItemUri not specified, can't load custom field!");  
            }
            // Loads the parent so that the field's prototype and its current value can be read;
            // the parent is then stored as an IWorkItem for the serializer.
            IPObject parentItem = dataService.getInstance(parentItemURI);
            getCustomValue().setParent((IWorkItem)parentItem);
            IType type = parentItem.getCustomFieldPrototype(key).getType();
            // Uses the same mapping lookup as the serialize side, so the wire type matches what
            // was written.
            final FieldMapping mapping = CustomFieldSerializer.getCustomFieldMapping(type, context.getMessageContext());
            try {
                // The mapped type, not the stored one, decides which Java class and XML type are
                // used to parse the value.
                type = mapping.mapIType(type);
            } catch (MappingException e) {
                throw new SAXException(e);
            }
            Class javaType = CydeviaTypeResolverRegistry.getInstance().findJavaType(type);
            // The current value is read before parsing, so that reverseMapping receives it
            // together with the parsed value.
            final Object oldValue = parentItem.getValue(key);
            QName xmlType = CydeviaTypeResolverRegistry.getInstance().getTypeQName(type);
            handler = context.getDeserializer(
                    javaType, xmlType);
            
            if (handler != null) {
                // Runs after the value has been parsed; a mapping error becomes a SAXException,
                // and the field value then stays unset.
                handler.registerValueTarget(new Target() {
                    @Override
                    public void set(Object value) throws SAXException {
                        try {
                            Object newValue = mapping.reverseMapping(value, oldValue);
                            getCustomValue().setValue(newValue);
                        } catch (MappingException e){
                            throw new SAXException("Mapping failed.", e);
                        } 
                    }});
                addChildDeserializer(handler);
            } else {
                // No Axis deserializer was found for the resolved Java and XML type pair.
                throw new SAXException("Unsupported type: " + javaType + ", " + xmlType);
            }
        }
        return (SOAPHandler)handler;
    }

    /**
     * Casts the value that the constructor set.
     */
    private CustomField getCustomValue() {
        return (CustomField) getValue();
    }

}
