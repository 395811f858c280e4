/*
 * Writes a plan statistics object as one XML element whose children hold its numeric figures and
 * their string forms, and describes the same layout as an XML Schema complex type. serialize and
 * writeSchema list the thirteen children in the same order. All children share the namespace of
 * the type's QName. A change to either list must be made to the other one and to the name table of
 * PlanStatisticsDeserializer.
 */
package com.cydevia.alm.ws.encoding.planStatistics;

import com.cydevia.alm.tracker.model.IPlanStatistics;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class PlanStatisticsSerializer implements Serializer {

    private static final long serialVersionUID = 1L;
    /**
     * Namespace of the XML type; every child element name is built in it.
     */
    private String namespace;

    /**
     * Only the namespace of the XML type is kept, and it is used for every child element.
     */
    public PlanStatisticsSerializer(Class javaType, QName xmlType) {
        namespace = xmlType.getNamespaceURI();
    }

    /**
     * Tells Axis that this serializer emits SAX events.
     */
    public String getMechanismType() {
        return "Axis SAX Mechanism";
    }

    /**
     * The value must be an IPlanStatistics, or the cast throws ClassCastException. Primitive
     * results such as done() are boxed and handed to context.serialize, which picks the serializer
     * for each child. Each child gets empty attributes, and startElement and endElement must stay
     * paired around the children.
     */
    @Override
    public void serialize(QName qname, Attributes attributes, Object value, SerializationContext context) throws IOException {
    	IPlanStatistics item = (IPlanStatistics)value;
        context.startElement(qname, attributes);
        context.serialize(new QName(namespace, "done"), new AttributesImpl(), item.done());
        context.serialize(new QName(namespace, "todo"), new AttributesImpl(), item.todo());
        context.serialize(new QName(namespace, "numberOfResolved"), new AttributesImpl(), item.numberOfResolved());
        context.serialize(new QName(namespace, "numberOfUnresolved"), new AttributesImpl(), item.numberOfUnresolved());
        context.serialize(new QName(namespace, "numberOfPlanned"), new AttributesImpl(), item.numberOfPlanned());
        context.serialize(new QName(namespace, "planned"), new AttributesImpl(), item.planned());
        context.serialize(new QName(namespace, "progress"), new AttributesImpl(), item.progress());
        context.serialize(new QName(namespace, "idealProgress"), new AttributesImpl(), item.idealProgress());
        context.serialize(new QName(namespace, "doneAsString"), new AttributesImpl(), item.doneAsString());
        context.serialize(new QName(namespace, "todoAsString"), new AttributesImpl(), item.todoAsString());
        context.serialize(new QName(namespace, "plannedAsString"), new AttributesImpl(), item.plannedAsString());
        context.serialize(new QName(namespace, "idealProgressAsString"), new AttributesImpl(), item.idealProgressAsString());
        context.serialize(new QName(namespace, "progressAsString"), new AttributesImpl(), item.progressAsString());
        context.endElement();  
    }

    /**
     * Builds a complexType holding one sequence whose order matches serialize. The three count
     * elements pass true as the first flag to createElement, while the float and string elements
     * pass false.
     */
    public Element writeSchema(Class cls, Types types) throws Exception {
        Element complexType = types.createElement("complexType");
        Element sequence = types.createElement("sequence");
        Document doc = complexType.getOwnerDocument();
        complexType.appendChild(sequence);
        sequence.appendChild(types.createElement("done", types.writeType(float.class), false, false, doc));
        sequence.appendChild(types.createElement("todo", types.writeType(float.class), false, false, doc));
        sequence.appendChild(types.createElement("numberOfResolved", types.writeType(int.class), true, false, doc));
        sequence.appendChild(types.createElement("numberOfUnresolved", types.writeType(int.class), true, false, doc));
        sequence.appendChild(types.createElement("numberOfPlanned", types.writeType(int.class), true, false, doc));
        sequence.appendChild(types.createElement("planned", types.writeType(float.class), false, false, doc));
        sequence.appendChild(types.createElement("progress", types.writeType(float.class), false, false, doc));
        sequence.appendChild(types.createElement("idealProgress", types.writeType(float.class), false, false, doc));
        addAsStringFields(sequence, types, doc);
        return complexType;
    }

	/**
	 * Appends the five string-form elements after the numeric ones, in the order serialize writes
	 * them.
	 */
	private void addAsStringFields(Element sequence, Types types, Document doc)	throws Exception {
		sequence.appendChild(types.createElement("doneAsString", types.writeType(String.class), false, false, doc));
		sequence.appendChild(types.createElement("todoAsString", types.writeType(String.class), false, false, doc));
		sequence.appendChild(types.createElement("plannedAsString", types.writeType(String.class), false, false, doc));
		sequence.appendChild(types.createElement("idealProgressAsString", types.writeType(String.class), false, false, doc));
		sequence.appendChild(types.createElement("progressAsString", types.writeType(String.class), false, false, doc));
	}
}
