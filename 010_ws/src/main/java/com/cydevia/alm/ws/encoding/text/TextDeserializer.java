/*
 * Rebuilds a Text value from a SOAP element with three children: type, content and contentLossy.
 * For each child, onStartChild picks a deserializer by the class registered for the child's local
 * name and points it back at this object, using that name as the hint. setChildValue stores each
 * parsed value in the matching field, and valueComplete builds the Text when the element ends,
 * unless the element was nil.
 */
package com.cydevia.alm.ws.encoding.text;

import com.cydevia.core.util.types.Text;

import java.util.HashMap;
import java.util.Map;

import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.DeserializerImpl;
import org.apache.axis.encoding.DeserializerTarget;
import org.apache.axis.message.SOAPHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TextDeserializer extends DeserializerImpl {

	private String type;
	private String content;
	private boolean contentLossy;

	private static final Map types = new HashMap();

	static {
		types.put("type", String.class);
		types.put("content", String.class);
		types.put("contentLossy", Boolean.class);
	}

	public SOAPHandler onStartChild(String namespace, String localName, String prefix, Attributes attributes,
			DeserializationContext context) throws SAXException {
		Deserializer deser = context.getDeserializerForClass((Class) types.get(localName));
		// If no deserializer is found for the child, the generic one still consumes it, and
		// setChildValue then rejects its hint as unexpected.
		if (deser == null) {
			deser = new DeserializerImpl(); // Deserialize it as a SOAPElement
		}
		deser.registerValueTarget(new DeserializerTarget(this, localName));
		addChildDeserializer(deser);
		return (SOAPHandler) deser; // cast is safe: created by DeserializationContext.getDeserializerForClass
	}

	public void setChildValue(Object value, Object hint) throws SAXException {
		if (hint.equals("type")) {
			type = (String) value;
		} else if (hint.equals("content")) {
			content = (String) value;
		} else if (hint.equals("contentLossy")) {
			contentLossy = (Boolean) value;
		} else {
			throw new SAXException(new StringBuilder("Unexpected element ").append(hint).toString());
		}
	}

	public void valueComplete() throws SAXException {
		if (!this.isNil) {
			setValue(new Text(type, content, contentLossy));
		}
		super.valueComplete();
	}

}
