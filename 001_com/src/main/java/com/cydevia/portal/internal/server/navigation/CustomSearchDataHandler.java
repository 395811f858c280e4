/*
 * Converts custom search definitions between a list of CustomSearchInfo objects and XML with a
 * "searches" root holding one "search" element per entry, each carrying id, name and url
 * attributes. processData parses one configuration stream into such a list, mergeData concatenates
 * the lists of successive configurations, and processConfig writes a list back out as an XML
 * stream.
 */
package com.cydevia.portal.internal.server.navigation;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.portal.internal.shared.navigation.CustomSearchInfo;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("unchecked")
public class CustomSearchDataHandler extends AbstractDataHandler {

    private static final Logger logger = Logger.getLogger(CustomSearchDataHandler.class);

    private static final String EL_SEARCHES = "searches";
    private static final String EL_SEARCH = "search";

    private static final String AT_ID = "id";
    private static final String AT_NAME = "name";
    private static final String AT_URL = "url";

    @Override
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
        // Copies the previous list before appending, so the earlier result stays unchanged;
        // entries are concatenated in order and duplicates are kept, so lists of 2 and 3 searches
        // merge into 5.
        List result = new ArrayList((List) previousResult);
        result.addAll((List) singleConf);
        return result;
    }

    @Override
    protected InputStream processConfig(Object data) throws Exception {
        // transform from List<CustomSearchInfo> to XML file
        Document doc = DOMHelper.createDocument();
        Element rootElement = doc.createElement(EL_SEARCHES);
        doc.appendChild(rootElement);
        for (Iterator iter = ((List) data).iterator(); iter.hasNext();) {
            CustomSearchInfo info = (CustomSearchInfo) iter.next();
            Element element = doc.createElement(EL_SEARCH);
            element.setAttribute(AT_ID, info.id);
            element.setAttribute(AT_NAME, info.name);
            element.setAttribute(AT_URL, info.urlPattern);
            rootElement.appendChild(element);
        }

        // The whole document is buffered in memory and its bytes are wrapped in a new input
        // stream.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DOMHelper.writeDocument(doc, os);

        return new ByteArrayInputStream(os.toByteArray());
    }

    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception {
        Document doc = DOMHelper.parseDocument(content, null);
        Element root = doc.getDocumentElement();

        // getElementsByTagName matches "search" elements at any depth below the root, in document
        // order, not only its direct children.
        NodeList childNodes = root.getElementsByTagName(EL_SEARCH);

        List result = new ArrayList();

        for (int i = 0; i < childNodes.getLength(); i++) {
            Element element = (Element) childNodes.item(i);

            CustomSearchInfo info = new CustomSearchInfo();
            // Per DOM, a missing attribute is read as an empty string, not null.
            info.id = element.getAttribute(AT_ID);
            info.name = element.getAttribute(AT_NAME);
            info.urlPattern = element.getAttribute(AT_URL);

            result.add(info);
        }

        return result;
    }

}
