/*
 * Converts saved-query configuration between XML and lists of SavedQuery. processData reads a
 * queries document into a list tagged with the scope of its location, and processConfig writes a
 * list back as XML. mergeData concatenates the lists from several configurations.
 */
package com.cydevia.alm.tracker.internal.queries;

import com.cydevia.alm.tracker.SavedQuery;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class QueriesConfigDataHandler extends AbstractDataHandler {

    private static final String EL_QUERIES = "queries";
    private static final String EL_QUERY = "query";
    private static final String AT_NAME = "name";
    private static final String AT_QUERY = "query";
    private static final String AT_DEFAULT = "default";

    @Override
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
        // Copies the earlier result before appending, so neither input list is changed; entries
        // with equal names both survive.
        List previous = new ArrayList((List) previousResult);
        previous.addAll((List) singleConf);
        return previous;
    }

    @Override
    protected InputStream processConfig(Object data) throws Exception {
        Document document = DOMHelper.createDocument();
        Element rootElement = document.createElement(EL_QUERIES);
        document.appendChild(rootElement);

        List list = (List) data;

        Iterator iter = list.iterator();

        while (iter.hasNext()) {
            SavedQuery savedQuery = (SavedQuery) iter.next();
            Element element = document.createElement(EL_QUERY);
            element.setAttribute(AT_NAME, savedQuery.name);
            element.setAttribute(AT_QUERY, savedQuery.query);
            // The default attribute is written only when set; on reading, an absent attribute
            // yields false.
            if (savedQuery.isDefault) {
                element.setAttribute(AT_DEFAULT, "true");
            }
            rootElement.appendChild(element);
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DOMHelper.writeDocument(document, outputStream);
        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception {
        // scopes: 1 = global, 2 = project, 3 = user
        int scope;
        // User configuration is checked before global, and anything else counts as project. The
        // numbers match the scopes used by SavedQueriesManager.
        if (isUserConfiguration(location)) {
            scope = 3;
        } else {
            if (isGlobalConfiguration(location)) {
                scope = 1;
            } else {
                scope = 2;
            }
        }
        Document document = DOMHelper.parseDocument(content, null);
        Element root = document.getDocumentElement();

        // getElementsByTagName matches query elements at any depth under the root, not just direct
        // children.
        NodeList childNodes = root.getElementsByTagName(EL_QUERY);

        List result = new ArrayList();

        for (int i = 0; i < childNodes.getLength(); i++) {
            Element element = (Element) childNodes.item(i);

            // Under DOM rules a missing attribute reads as the empty string, so Boolean.valueOf
            // gives false; only "true", in any case, gives true.
            result.add(new SavedQuery(scope, element.getAttribute(AT_NAME), element.getAttribute(AT_QUERY), Boolean
                    .valueOf(element.getAttribute(AT_DEFAULT)).booleanValue()));

        }
        return result;
    }

}
