/*
 * Reads and writes a read-only-fields configuration stored as XML in the repository. parseConfig
 * takes the first "read-only" element and turns it into a ReadOnlyFieldsConfig. In its map, each
 * child element's id is the key for the ids of that child's own child elements. writeLocation
 * serializes a DOM document back to the location.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReadOnlyFieldsDataHandler extends PDIDataHandler {

    @Override
    public Object parseConfig(Document doc, ILocation location, IRepositoryService repositoryService) {
        if (doc != null) {
            String debugLocation = location.toString();
            Map states = parseStates(doc, debugLocation);
            return new ReadOnlyFieldsConfig(states);
        } else {
            // A missing document still yields a config object, whose lookups then return null.
            return new ReadOnlyFieldsConfig(null);
        }
    }

    private Element getFirstElementByTag(Document doc, String tagName) {
        NodeList tables = doc.getElementsByTagName(tagName);
        // Only the first match is used; any later "read-only" elements are ignored.
        Element element = (Element) tables.item(0);
        return element;
    }

    @Override
    public void writeLocation(ILocation location, Object data, IDataHandlerContext context) {

        // Writing expects a DOM Document as data, whereas parseConfig returns a
        // ReadOnlyFieldsConfig.
        Document document = (Document) data;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            DOMHelper.writeDocument(document, baos);
        } catch (Exception e) {
            throw new RuntimeException("[Unexpected problem]", e);
        }
        context.getRepositoryService().getConnection(location).setContent(location,
                new ByteArrayInputStream(baos.toByteArray()));

    }

    public Map parseStates(Document doc, String debugLocation) {
        return genericParse(getFirstElementByTag(doc, "read-only"), debugLocation);
    }

    private Map genericParse(Element parent, String debugLocation) {
        // For <read-only><s id="open"><f id="title"/></s></read-only> the result is {"open":
        // ["title"]}. Any child element counts regardless of its tag. LinkedHashMap keeps document
        // order, and a repeated id replaces the earlier list.
        Map items = new LinkedHashMap();

        Iterator stateIterator = new DOMHelper.ElementIterator(parent);
        while (stateIterator.hasNext()) {
            Element state = (Element) stateIterator.next();
            String refId = getAttribute(state, "id");
            Iterator fieldIterator = new DOMHelper.ElementIterator(state);
            List fieldIds = new ArrayList();
            while (fieldIterator.hasNext()) {
                Element field = (Element) fieldIterator.next();
                String fieldId = getAttribute(field, "id");
                fieldIds.add(fieldId);
            }
            items.put(refId, fieldIds);
        }

        return items;
    }

    private String getAttribute(Element item, String attribute) {
        String attributeValue = DOMHelper.getAttributeValue(item, attribute);
        if (attributeValue != null) {
            return attributeValue.trim();
        }
        // A missing attribute is returned as an empty string rather than null, and present values
        // are trimmed of surrounding whitespace.
        return "";
    }

}
