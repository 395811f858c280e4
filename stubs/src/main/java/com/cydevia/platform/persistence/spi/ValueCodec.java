// Stand-in helper of the host's persistence: writes object values as <field id="name" type="...">text</field> elements and reads them back.
package com.cydevia.platform.persistence.spi;

import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.net.URISyntaxException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class ValueCodec {

    private ValueCodec() {
    }

    static void writeFields(Element parent, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            Element field = encode(parent.getOwnerDocument(), "field", e.getValue());
            field.setAttribute("id", e.getKey());
            parent.appendChild(field);
        }
    }

    private static Element encode(Document doc, String tag, Object v) {
        Element el = doc.createElement(tag);
        if (v instanceof String) {
            el.setTextContent((String) v);
        } else if (v instanceof Boolean) {
            el.setAttribute("type", "boolean");
            el.setTextContent(v.toString());
        } else if (v instanceof Integer) {
            el.setAttribute("type", "int");
            el.setTextContent(v.toString());
        } else if (v instanceof Long) {
            el.setAttribute("type", "long");
            el.setTextContent(v.toString());
        } else if (v instanceof Double) {
            el.setAttribute("type", "double");
            el.setTextContent(v.toString());
        } else if (v instanceof Float) {
            el.setAttribute("type", "float");
            el.setTextContent(v.toString());
        } else if (v instanceof Text) {
            el.setAttribute("type", "text");
            el.setAttribute("contentType", ((Text) v).getType());
            el.setTextContent(((Text) v).getContent());
        } else if (v instanceof DurationTime) {
            el.setAttribute("type", "duration");
            el.setTextContent(v.toString());
        } else if (v instanceof DateOnly) {
            el.setAttribute("type", "dateonly");
            el.setTextContent(v.toString());
        } else if (v instanceof Date) {
            el.setAttribute("type", "date");
            el.setTextContent(Long.toString(((Date) v).getTime()));
        } else if (v instanceof SubterraURI) {
            el.setAttribute("type", "uri");
            el.setTextContent(v.toString());
        } else if (v instanceof java.net.URI) {
            el.setAttribute("type", "neturi");
            el.setTextContent(v.toString());
        } else if (v instanceof ILocation) {
            el.setAttribute("type", "location");
            el.setTextContent(((ILocation) v).serialize());
        } else if (v instanceof com.cydevia.platform.persistence.model.IStructure || v instanceof Map) {
            // a structure is kept as its values (one read back and not used since is still the map of them)
            el.setAttribute("type", "struct");
            writeFields(el, v instanceof Map ? (Map<String, Object>) v : ((com.cydevia.platform.persistence.model.IStructure) v).getRawData());
        } else if (v instanceof com.cydevia.platform.persistence.model.IPObject && ((com.cydevia.platform.persistence.model.IPObject) v).getUri() != null) {
            // values of structures hold objects and options: kept as the URI and the id
            return encode(doc, tag, ((com.cydevia.platform.persistence.model.IPObject) v).getUri());
        } else if (v instanceof com.cydevia.platform.persistence.IEnumOption) {
            return encode(doc, tag, ((com.cydevia.platform.persistence.IEnumOption) v).getId());
        } else if (v instanceof byte[]) {
            el.setAttribute("type", "bytes");
            el.setTextContent(java.util.Base64.getEncoder().encodeToString((byte[]) v));
        } else if (v instanceof List) {
            el.setAttribute("type", "list");
            for (Object o : (List<?>) v) {
                el.appendChild(encode(doc, "item", o));
            }
        } else {
            throw new IllegalArgumentException("Cannot store a value of type " + v.getClass().getName());
        }
        return el;
    }

    static void readFields(Element parent, Map<String, Object> into) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "field".equals(((Element) n).getTagName())) {
                Element el = (Element) n;
                into.put(el.getAttribute("id"), decode(el));
            }
        }
    }

    private static Object decode(Element el) {
        String type = el.getAttribute("type");
        String text = el.getTextContent();
        switch (type) {
            case "":
                // untyped fields (as written by hand or by templates): true/false are booleans, the rest text
                return "true".equals(text.trim()) || "false".equals(text.trim()) ? Boolean.valueOf(text.trim()) : text;
            case "boolean":
                return Boolean.valueOf(text);
            case "int":
                return Integer.valueOf(text);
            case "long":
                return Long.valueOf(text);
            case "double":
                return Double.valueOf(text);
            case "float":
                return Float.valueOf(text);
            case "text":
                return new Text(el.getAttribute("contentType"), text);
            case "duration":
                return DurationTime.fromString(text);
            case "dateonly":
                return new DateOnly(LocalDate.parse(text));
            case "date":
                return new Date(Long.parseLong(text));
            case "uri":
                try {
                    return SubterraURI.getSubterraURI(text);
                } catch (URISyntaxException e) {
                    throw new IllegalStateException(e);
                }
            case "neturi":
                return java.net.URI.create(text);
            case "location":
                return Location.deserializeLocation(text);
            case "struct":
                Map<String, Object> struct = new java.util.LinkedHashMap<>();
                readFields(el, struct);
                return struct;
            case "bytes":
                return java.util.Base64.getDecoder().decode(text);
            case "list":
                List<Object> list = new ArrayList<>();
                for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        list.add(decode((Element) n));
                    }
                }
                return list;
            default:
                throw new IllegalStateException("Unknown stored type " + type);
        }
    }
}
