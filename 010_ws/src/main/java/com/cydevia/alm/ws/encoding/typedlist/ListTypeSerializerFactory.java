/*
 * Axis serializer factory for one list type. It keeps only the item type and the list's XML name,
 * and each call returns a new ListTypeSerializer for them, regardless of the mechanism named.
 * Supported mechanisms come from EncodingConstants.
 */
package com.cydevia.alm.ws.encoding.typedlist;

import com.cydevia.alm.ws.encoding.EncodingConstants;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.Serializer;

import org.apache.axis.encoding.SerializerFactory;

public class ListTypeSerializerFactory implements SerializerFactory {

    private IType itemType;

    private QName xmlType;

    public ListTypeSerializerFactory(IListType type, QName xmlType) {
        itemType = type.getItemType();
        this.xmlType = xmlType;
    }

    public Serializer getSerializerAs(String arg0) {
        return new ListTypeSerializer(itemType, xmlType);
    }

    public Iterator getSupportedMechanismTypes() {
        return EncodingConstants.getSupportedMechanismTypes();
    }

}
