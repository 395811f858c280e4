/*
 * Writes a Text value as a SOAP element with three children, type, content and contentLossy, and
 * describes the same shape as an XML Schema complex type. Each child is placed in the namespace of
 * the XML type the serializer was built for. The order type, content, contentLossy is the same in
 * serialize and writeSchema, so written elements follow the declared sequence.
 */
package com.cydevia.alm.ws.encoding.text;

import com.cydevia.core.util.types.Text;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class TextSerializer implements Serializer {

	private String namespace;

	public TextSerializer(Class javaType, QName xmlType) {
		this.namespace = xmlType.getNamespaceURI();
	}

	public void serialize(QName name, Attributes attributes, Object value, SerializationContext context)
			throws IOException {
		Text text = (Text) value;
		context.startElement(name, attributes);
		context.serialize(new QName(namespace, "type"), new AttributesImpl(), text.getType());
		context.serialize(new QName(namespace, "content"), new AttributesImpl(), text.getContent());
		// The boolean is autoboxed, so the context serializes it as a Boolean value.
		context.serialize(new QName(namespace, "contentLossy"), new AttributesImpl(), text.isContentLossy());
		context.endElement();
	}

	public String getMechanismType() {
		return null;
	}

	public Element writeSchema(Class javaType, Types types) throws Exception {
		Element complexType = types.createElement("complexType");
		Element sequence = types.createElement("sequence");
		Document doc = complexType.getOwnerDocument();
		complexType.appendChild(sequence);
		// The two false flags are passed as the nullable and omittable arguments of createElement
		// for all three children.
		sequence.appendChild(types.createElement("type", types.writeType(String.class), false, false, doc));
		sequence.appendChild(types.createElement("content", types.writeType(String.class), false, false, doc));
		sequence.appendChild(types.createElement("contentLossy", types.writeType(boolean.class), false, false, doc));
		return complexType;
	}

}
