/*
 * Axis deserializer factory for one list item type. Each request returns a new
 * ListTypeDeserializer for that item type, whatever mechanism is named, and the supported
 * mechanisms come from EncodingConstants.
 */
package com.cydevia.alm.ws.encoding.typedlist;

import com.cydevia.alm.ws.encoding.EncodingConstants;
import com.cydevia.subterra.base.data.model.IType;

import java.util.Iterator;

import javax.xml.rpc.encoding.Deserializer;

import org.apache.axis.encoding.DeserializerFactory;

public class ListTypeDeserializerFactory implements DeserializerFactory {

    private IType itemType;

    public ListTypeDeserializerFactory(IType itemType) {
        this.itemType = itemType;
    }

    @Override
    public Iterator getSupportedMechanismTypes() {
        return EncodingConstants.getSupportedMechanismTypes();
    }

    @Override
    public Deserializer getDeserializerAs(String arg0) {
        return new ListTypeDeserializer(itemType);
    }

}
