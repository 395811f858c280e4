// Stand-in for the host's fact base XML reader/writer; values of other kinds go through registered serializers.
package com.cydevia.qcentre.factbase.serialization;

import com.cydevia.qcentre.factbase.BaseElement;
import com.cydevia.qcentre.factbase.FactBase;
import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.ITrendValueFactElement;
import com.cydevia.qcentre.factbase.TrendValueFactElement;
import com.cydevia.qcentre.factbase.ValueFactElement;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class FactBaseSerializationTool {

    private static final FactBaseSerializationTool INSTANCE = new FactBaseSerializationTool();

    private static final List<ISerializationTools> SERIALIZERS = new CopyOnWriteArrayList<>();

    private FactBaseSerializationTool() {
    }

    public static FactBaseSerializationTool getInstance() {
        return INSTANCE;
    }

    public static void registerSerializator(ISerializationTools serializer) {
        SERIALIZERS.add(0, serializer);
    }

    /**
     * Reads a document of the form
     * {@code <factbase id artifact tag provider><element id type kind><property name value/><value type>..</value>
     * <trend tag type>..</trend><element ../></element></factbase>}.
     */
    public IFactBase load(Document doc) {
        Element root = doc.getDocumentElement();
        FactBase factBase = new FactBase(attr(root, "id"), attr(root, "artifact"), attr(root, "tag"), attr(root, "provider"));
        for (Element child : children(root, "element")) {
            loadElement(factBase, null, child);
        }
        return factBase;
    }

    private void loadElement(FactBase factBase, BaseElement parent, Element xml) {
        String kind = xml.getAttribute("kind");
        String id = attr(xml, "id");
        String type = attr(xml, "type");
        BaseElement element;
        if ("value".equals(kind)) {
            Object value = null;
            for (Element v : children(xml, "value")) {
                value = deserialize(v.getAttribute("type"), v.getTextContent());
            }
            element = new ValueFactElement(factBase, parent, id, type, value);
        } else if ("trend".equals(kind)) {
            TrendValueFactElement trend = new TrendValueFactElement(factBase, parent, id, type);
            for (Element v : children(xml, "trend")) {
                trend.getTrendValues().put(v.getAttribute("tag"), deserialize(v.getAttribute("type"), v.getTextContent()));
            }
            element = trend;
        } else {
            element = new BaseElement(factBase, parent, id, type);
        }
        for (Element p : children(xml, "property")) {
            element.setPropertyValue(p.getAttribute("name"), p.getAttribute("value"));
        }
        for (Element child : children(xml, "element")) {
            loadElement(factBase, element, child);
        }
    }

    public Document serialize(IFactBase factBase) {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
        Element root = doc.createElement("factbase");
        doc.appendChild(root);
        setAttr(root, "id", factBase.getId());
        setAttr(root, "artifact", factBase.getArtifactId());
        setAttr(root, "tag", factBase.getTag());
        if (factBase instanceof FactBase) {
            FactBase fb = (FactBase) factBase;
            setAttr(root, "provider", fb.getProvider());
            for (BaseElement element : fb.getRootElements()) {
                root.appendChild(serializeElement(doc, element));
            }
        }
        return doc;
    }

    private Element serializeElement(Document doc, IBaseElement element) {
        Element xml = doc.createElement("element");
        setAttr(xml, "id", element.getId());
        setAttr(xml, "type", element.getType());
        if (element instanceof IValueFactElement) {
            xml.setAttribute("kind", "value");
            Object value = ((IValueFactElement) element).getValue();
            if (value != null) {
                Element v = doc.createElement("value");
                writeValue(v, value);
                xml.appendChild(v);
            }
        } else if (element instanceof ITrendValueFactElement) {
            xml.setAttribute("kind", "trend");
            for (Map.Entry<String, Object> entry : ((ITrendValueFactElement) element).getTrendValues().entrySet()) {
                if (entry.getValue() != null) {
                    Element v = doc.createElement("trend");
                    v.setAttribute("tag", entry.getKey());
                    writeValue(v, entry.getValue());
                    xml.appendChild(v);
                }
            }
        }
        if (element instanceof BaseElement) {
            for (Map.Entry<String, Object> p : ((BaseElement) element).getProperties().entrySet()) {
                if (p.getValue() != null) {
                    Element prop = doc.createElement("property");
                    prop.setAttribute("name", p.getKey());
                    prop.setAttribute("value", p.getValue().toString());
                    xml.appendChild(prop);
                }
            }
        }
        for (IBaseElement child : element.getChildren()) {
            xml.appendChild(serializeElement(doc, child));
        }
        return xml;
    }

    private void writeValue(Element v, Object value) {
        for (ISerializationTools serializer : SERIALIZERS) {
            if (serializer.matchValue(value)) {
                v.setAttribute("type", String.valueOf(serializer.getTypeId()));
                v.setTextContent(serializer.serialize(value));
                return;
            }
        }
        String type;
        if (value instanceof Integer) {
            type = "integer";
        } else if (value instanceof Long) {
            type = "long";
        } else if (value instanceof Number) {
            type = "double";
        } else if (value instanceof Boolean) {
            type = "boolean";
        } else {
            type = "string";
        }
        v.setAttribute("type", type);
        v.setTextContent(value.toString());
    }

    private Object deserialize(String type, String text) {
        for (ISerializationTools serializer : SERIALIZERS) {
            if (String.valueOf(serializer.getTypeId()).equals(type)) {
                return serializer.deserialize(text);
            }
        }
        switch (type) {
        case "integer":
            return Integer.valueOf(text.trim());
        case "long":
            return Long.valueOf(text.trim());
        case "double":
            return Double.valueOf(text.trim());
        case "boolean":
            return Boolean.valueOf(text.trim());
        default:
            return text;
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new java.util.ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static void setAttr(Element e, String name, String value) {
        if (value != null) {
            e.setAttribute(name, value);
        }
    }
}
