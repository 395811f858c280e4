/*
 * Reads and writes the XML configuration behind FiltersConfig. parseConfig takes the first
 * "actions" element and the first "states" element, turns each child into a SourceFiltering keyed
 * by its refId, and wraps both maps in a FiltersConfig. writeLocation serializes a DOM Document
 * back to the repository location.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.portal.web.shared.layouts.sections.SourceFiltering;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FiltersDataHandler extends PDIDataHandler {

    @Override
    public Object parseConfig(Document doc, ILocation location, IRepositoryService repositoryService) {
        if (doc != null) {
            final String debugLocation = location.toString();
            final Map actions = parseActions(doc, debugLocation);
            final Map states = parseStates(doc, debugLocation);
            return new FiltersConfig(actions, states);
        }
        return new FiltersConfig(null, null);
    }
    
    @Override
    public void writeLocation(ILocation location, Object data, IDataHandlerContext context) {
        // The data must be a DOM Document. It is serialized into memory first, so a serialization
        // failure surfaces as a RuntimeException before anything is written to the repository.
        Document d = (Document) data;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            DOMHelper.writeDocument(d, baos);
        } catch (Exception e) {
            throw new RuntimeException("[Unexpected problem]", e); // NON-NLS
        }
        context.getRepositoryService().getConnection(location).setContent(location, new ByteArrayInputStream(baos.toByteArray()));
    }
    
    /**
     * Returns null when the tag is absent, because NodeList.item returns null for an index out of
     * range.
     */
    private Element getFirstElementByTag(Document doc, String tagName) {
        NodeList tables = doc.getElementsByTagName(tagName);
        Element e = (Element) tables.item(0);
        return e;
    }
    
    public Map parseActions(Document doc, String debugLocation) {
        Map result = genericParse(getFirstElementByTag(doc, "actions"), debugLocation); // NON-NLS
        return result;
    }

    public Map parseStates(Document doc, String debugLocation) {
        Map result = genericParse(getFirstElementByTag(doc, "states"), debugLocation); // NON-NLS
        return result;
    }

    /**
     * A LinkedHashMap keeps document order. A repeated refId replaces the earlier value but keeps
     * the earlier position. Missing refId, readOnly or fieldNames attributes read as empty
     * strings.
     */
    private Map genericParse(Element parent, String debugLocation) {
        final Map items = new LinkedHashMap();
        
        Iterator iterator = new DOMHelper.ElementIterator(parent);
        while (iterator.hasNext()) {
            Element state = (Element) iterator.next();
            String refId = getAttribute(state, "refId"); // NON-NLS
            // Only the whole attribute is trimmed, not each entry. For example, readOnly="a,, b"
            // splits to ["a", "", " b"] and an absent attribute splits to [""]. The loop below
            // strips the empty strings, leaving [a,  b] and [] respectively.
            ArrayList<String> readOnlyFields = new ArrayList<String>(Arrays.asList(getAttribute(state, "readOnly").split(","))); // NON-NLS
            //remove empty fields
            //it can occur if list is empty for example and we got one item with value= ""
            while(readOnlyFields.contains("")) { // NON-NLS
                readOnlyFields.remove("");
            }
            // The last argument is a label built from the refId and the source location, such as
            // "open ==> " followed by the location.
            SourceFiltering sourceFiltering = new SourceFiltering(getAttribute(state, "fieldNames"), readOnlyFields, refId + " ==> " + debugLocation); // NON-NLS
            items.put(refId, sourceFiltering);
        }
        return items;
    }
    
    private String getAttribute(Element item, String attribute) {
        String attributeValue = DOMHelper.getAttributeValue(item, attribute);
        if (attributeValue != null) {
            return attributeValue.trim();
        }
        else {
            return ""; // NON-NLS
        }
    }
}
