/*
 * Turns a plan statistics element back into values by handing each child element to the
 * deserializer Axis has for the Java type registered under the child's local name. A static table
 * maps the thirteen element names that PlanStatisticsSerializer writes to float, int or String.
 * Each child's value is reported back to this deserializer under its element name.
 */
package com.cydevia.alm.ws.encoding.planStatistics;

import java.util.HashMap;
import java.util.Map;

import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.DeserializerImpl;
import org.apache.axis.encoding.DeserializerTarget;
import org.apache.axis.message.SOAPHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Deserializes plan statistics elements, picking the deserializer of each child
 * element by the Java type registered for its local name.
 */
public class PlanStatisticsDeserializer extends DeserializerImpl {

    private static final long serialVersionUID = 1L;
    /**
     * Keys must match the local names the serializer writes; a child whose name is missing here
     * yields a null class for the lookup below.
     */
    private static final Map<String, Class> TYPES = new HashMap<String, Class>();

    static {
    	TYPES.put("done", float.class);
    	TYPES.put("todo", float.class);
    	TYPES.put("planned", float.class);
        TYPES.put("idealProgress", float.class);
        TYPES.put("progress", float.class);
        TYPES.put("numberOfResolved", int.class);
        TYPES.put("numberOfUnresolved", int.class);
        TYPES.put("numberOfPlanned", int.class);
        TYPES.put("doneAsString", String.class);
        TYPES.put("todoAsString", String.class);
        TYPES.put("plannedAsString", String.class);
        TYPES.put("idealProgressAsString", String.class);
        TYPES.put("progressAsString", String.class);
     }

    @Override
    public SOAPHandler onStartChild(String namespace, String localName, String prefix, Attributes attributes, DeserializationContext context) throws SAXException {
        Class timeType = TYPES.get(localName);
        Deserializer deser  = context.getDeserializerForClass(timeType);
        // When no deserializer is found for the class, a plain DeserializerImpl still takes the
        // child element.
        if (deser == null) {
            deser = new DeserializerImpl();
        }
        deser.registerValueTarget(new DeserializerTarget(this, localName));
        this.addChildDeserializer(deser);
        return (SOAPHandler)deser;
    }

}
