/*
 * Writes a collection as a SOAP element with one child per item and describes it as a literal
 * array in generated schema. Each item must be an instance of the Java class resolved from the
 * item type. Each child is named by that class's XML local name in the list's namespace, and the
 * message's CompositeKeyHandler enters the sub-key LIST around each item.
 */
package com.cydevia.alm.ws.encoding.typedlist;

import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.ws.encoding.CompositeKeyHandler;
import com.cydevia.alm.ws.encoding.CydeviaTypeResolverRegistry;
import com.cydevia.subterra.base.data.model.IType;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class ListTypeSerializer implements Serializer {

	private static final Logger LOG = Logger.getLogger(ListTypeSerializer.class);

	private Class itemJavaType;

	private QName xmlType;

	public ListTypeSerializer(IType itemType, QName xmlType) {
		LOG.debug("Creating ListTypeSerializer for " + itemType);
		itemJavaType = CydeviaTypeResolverRegistry.getInstance().findJavaType(itemType);
		LOG.debug("Item type: " + itemType + ", " + itemJavaType);
		this.xmlType = xmlType;
	}

	public void serialize(QName name, Attributes attributes, Object value, SerializationContext context) throws IOException {
		// A plannedIn list of plans is left out entirely; not even an empty element is written.
		if (name.getLocalPart().equals("plannedIn") && itemJavaType.equals(IPlan.class)) {
			return;
		}
		Collection items = (Collection) value;
		context.startElement(name, attributes);
		Iterator iter = items.iterator();
		while (iter.hasNext()) {
			Object item = iter.next();
			// A mismatching item aborts with IOException after the list's start element has
			// already been written.
			if (!itemJavaType.isAssignableFrom(item.getClass())) {
				throw new IOException("Tried to serialize a list of " + item.getClass()
						+ " with a serializer for a list of " + itemJavaType);
			}
			CompositeKeyHandler keyHandler = CompositeKeyHandler.getInstance(context.getMessageContext());
			keyHandler.enterSub("LIST");
			context.serialize(new QName(xmlType.getNamespaceURI(), context.getQNameForClass(itemJavaType).getLocalPart()),
					new AttributesImpl(), item);
			keyHandler.leaveSub();
		}
		context.endElement();
	}

	public Element writeSchema(Class javaType, Types types) throws Exception {
		String itemTypeName = types.writeType(itemJavaType);
		// The text after the colon in the prefixed name from writeType becomes the unqualified
		// name of each array item.
		QName itemName = new QName(itemTypeName.split(":")[1]);
		Element result = types.createLiteralArrayElement(itemTypeName, itemName);
		return result;
	}

	public String getMechanismType() {
		return "Axis SAX Mechanism";
	}

}
