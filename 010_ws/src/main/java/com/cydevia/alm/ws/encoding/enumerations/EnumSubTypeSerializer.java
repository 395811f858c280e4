/*
 * Serializes a subtype of an enumeration option as a bean, delegating the work to BeanSerializer.
 * The property list puts the IEnumOption properties first, then the subtype's own properties. Its
 * schema extends the IEnumOption schema type and adds a sequence holding only the subtype's own
 * properties, because the inherited ones come from the base type.
 */
package com.cydevia.alm.ws.encoding.enumerations;

import com.cydevia.alm.ws.encoding.BeanSerializer;
import com.cydevia.platform.persistence.IEnumOption;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.utils.BeanPropertyDescriptor;
import org.apache.axis.utils.BeanUtils;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class EnumSubTypeSerializer implements Serializer {

    private static final Class MAIN_INTERFACE = IEnumOption.class;
    /**
     * Computed once per class load and shared by every instance.
     */
    private static final BeanPropertyDescriptor[] parentDescriptor = BeanUtils.getPd(MAIN_INTERFACE);

    /**
     * Only the subtype's own descriptors are kept here, because writeSchema lists just these.
     */
    private BeanPropertyDescriptor[] properties;
    private Serializer delegate;
    
    public EnumSubTypeSerializer(Class javaType, QName qname) {
        properties = BeanUtils.getPd(javaType);
        // Parent descriptors go first, then the subtype's. For example, 3 parent and 2 own
        // descriptors give an array of 5, with the own ones at indexes 3 and 4.
        BeanPropertyDescriptor[] allProperties = new BeanPropertyDescriptor[properties.length + parentDescriptor.length];
        System.arraycopy(parentDescriptor, 0, allProperties, 0, parentDescriptor.length);
        System.arraycopy(properties, 0, allProperties, parentDescriptor.length, properties.length);
        delegate = new BeanSerializer(javaType , qname, null, allProperties);
    }

    @Override
    public void serialize(QName name, Attributes attributes, Object value, SerializationContext context) throws IOException {
        delegate.serialize(name, attributes, value, context);
    }

    @Override
    public Element writeSchema(Class javaType, Types types) throws Exception {
        Element complexType = types.createElement("complexType"); //$NON-NLS-1$
        Document doc = complexType.getOwnerDocument();
        
        Element complexContent = types.createElement("complexContent"); //$NON-NLS-1$
        Element extension = types.createElement("extension");//$NON-NLS-1$
        extension.setAttribute("base", types.writeType(MAIN_INTERFACE));//$NON-NLS-1$
        
        // With no own properties the extension stays empty and the type is the base type alone.
        if (properties.length > 0) {
            
            Element all = types.createElement("sequence");//$NON-NLS-1$
            extension.appendChild(all);
        
            for (BeanPropertyDescriptor d : properties) {
                Class type = d.getType();
                
                // Elements are never nillable. Object-typed properties are omittable, while
                // primitive ones, which cannot be null, are required.
                Element element = types.createElement(d.getName(), types.writeType(type), false, !type.isPrimitive(), doc);
                all.appendChild(element);
            }
        }
        complexContent.appendChild(extension);
        complexType.appendChild(complexContent);
        return complexType;
    }

    @Override
    public String getMechanismType() {
        return "Axis SAX Mechanism";
    }

}
