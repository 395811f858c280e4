/*
 * Builds AXIS bean serializers whose property list can leave out named properties and whose schema
 * type can be written without the abstract flag. The constructor reads the class's property
 * descriptors through init, drops the ignored names and keeps the rest; getGeneralPurpose then
 * hands that filtered list to a BeanSerializer. Because the descriptors are transient, readObject
 * runs init again after deserialization.
 */
package com.cydevia.alm.ws.encoding;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.ser.BaseSerializerFactory;
import org.apache.axis.encoding.ser.EnumSerializer;
import org.apache.axis.utils.BeanPropertyDescriptor;
import org.apache.axis.utils.BeanUtils;
import org.apache.axis.utils.JavaUtils;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Element;

public class CustomizableBeanSerializerFactory extends BaseSerializerFactory {
    private boolean overrideAbstract;

    /**
     * No properties are ignored and the abstract flag is kept, so the base factory supplies the
     * serializers.
     */
    public CustomizableBeanSerializerFactory(Class javaType, QName xmlType) {
        this(javaType, xmlType, Collections.EMPTY_SET, false);
    }

    public CustomizableBeanSerializerFactory(Class javaType, QName xmlType, Set ignores, boolean overrideAbstract) {
        super(BeanSerializer.class, xmlType, javaType);

        init(javaType);

        // Sizes the list on the assumption that every ignored name matches a property; an ignore
        // set larger than the property count makes the ArrayList constructor throw.
        final Collection fixedProperties = new ArrayList(propertyDescriptor.length - ignores.size());

        for (final BeanPropertyDescriptor element : propertyDescriptor) {
            BeanPropertyDescriptor property = element;
            if (!ignores.contains(property.getName())) {
                fixedProperties.add(property);
            }
        }

        this.propertyDescriptor = (BeanPropertyDescriptor[]) fixedProperties.toArray(new BeanPropertyDescriptor[fixedProperties.size()]);

        this.overrideAbstract = overrideAbstract;
    }

    @Override
    protected Serializer getGeneralPurpose(String mechType) {
        // A custom serializer is built only when overrideAbstract is set and both types are known;
        // in every other case the base factory decides.
        if (overrideAbstract) {
            if (javaType != null && xmlType != null) {
                if (serClass == EnumSerializer.class) {
                    // enums keep the default serializer
                    return super.getGeneralPurpose(mechType);
                } else {
                    // Anonymous BeanSerializer that receives the filtered descriptors and strips
                    // the abstract attribute from the schema element it writes.
                    return new BeanSerializer(javaType, xmlType, typeDesc, propertyDescriptor) {
                        @Override
                        public Element writeSchema(Class javaType, Types types) throws Exception {

                            Element schema = super.writeSchema(javaType, types);

                            // the type is written without abstract="true"

                            schema.removeAttribute("abstract");

                            return schema;
                        }
                    };
                }
            }
        }
        return super.getGeneralPurpose(mechType);
    }

    protected transient TypeDesc typeDesc = null;

    protected transient BeanPropertyDescriptor[] propertyDescriptor = null;

    /**
     * Enum classes switch serClass to EnumSerializer; descriptors come from the registered
     * TypeDesc when one exists, otherwise from bean introspection of javaType.
     */
    private void init(Class javaType) {
        if (JavaUtils.isEnumClass(javaType)) {
            serClass = EnumSerializer.class;
        }
        typeDesc = TypeDesc.getTypeDescForClass(javaType);
        if (typeDesc != null) {
            propertyDescriptor = typeDesc.getPropertyDescriptors();
        } else {
            propertyDescriptor = BeanUtils.getPd(javaType, null);
        }

    }

    @Override
    public javax.xml.rpc.encoding.Serializer getSerializerAs(String mechType) throws JAXRPCException {
        return super.getSerializerAs(mechType);
    }

    /**
     * Reads the serialized fields, then rebuilds the transient typeDesc and propertyDescriptor
     * from javaType.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        init(javaType);
    }

}
