/*
 * Reads a SOAP element whose children are items of one model type into a LinkedList. The item Java
 * class is resolved once from the item IType. When the element starts, a new empty list becomes
 * the value, and each child goes to the deserializer Axis holds for that class, whose finished
 * value is appended to the list. Parent-aware item deserializers receive this deserializer's
 * parent accessor and object, so items see the list's owner rather than the list.
 */
package com.cydevia.alm.ws.encoding.typedlist;

import com.cydevia.alm.ws.encoding.ParentAwareDeserializer;
import com.cydevia.alm.ws.encoding.CydeviaTypeResolverRegistry;
import com.cydevia.subterra.base.data.model.IType;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.Target;
import org.apache.axis.message.SOAPHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ListTypeDeserializer extends ParentAwareDeserializer {

	private Class componentClass;

	public ListTypeDeserializer(IType itemType) {
		componentClass = CydeviaTypeResolverRegistry.getInstance().findJavaType(itemType);
	}

	public void onStartElement(String namespace, String localName, String prefix, Attributes attributes,
			DeserializationContext context) throws SAXException {
		super.onStartElement(namespace, localName, prefix, attributes, context);
		// Setting the list at start means an element with no children still yields an empty list,
		// not null.
		List result = new LinkedList();
		setValue(result);
	}

	public SOAPHandler onStartChild(String namespace, String localName, String prefix, Attributes attributes,
			DeserializationContext context) throws SAXException {
		Deserializer dser = context.getDeserializerForClass(componentClass);
		if (dser instanceof ParentAwareDeserializer) {
			ParentAwareDeserializer pdser = (ParentAwareDeserializer) dser;
			pdser.setParentAccessor(getParentAccessor());
			pdser.setParentObject(getParentObject());
		}
		dser.registerValueTarget(new Target() {

			public void set(Object value) throws SAXException {
				((Collection) getValue()).add(value);
			}

		});
		return (SOAPHandler) dser;
	}

}
