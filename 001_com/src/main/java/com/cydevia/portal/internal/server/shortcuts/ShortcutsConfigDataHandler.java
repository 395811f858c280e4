/*
 * Converts shortcut configuration between XML and lists of JSShortcutData for the repository data
 * handler base class. Reading parses each shortcut element into a JSShortcutData, copying its
 * attributes and tagging it with a scope taken from the file's path. Merging concatenates the
 * lists read from several files in order. Writing turns a list back into a shortcuts document
 * whose shortcut elements carry each item's persist attributes, or serializes a given Document as
 * it is.
 */
package com.cydevia.portal.internal.server.shortcuts;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.portal.shared.navigation.ExtParameterColumns;
import com.cydevia.portal.shared.navigation.ExtParameterSorting;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.JSShortcutData;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ShortcutsConfigDataHandler extends AbstractDataHandler {

    private static final String EL_SHORTCUTS = "shortcuts";
    private static final String EL_SHORTCUT = "shortcut";

    @Override
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
        // The earlier result is copied before appending, so the list passed in stays unchanged.
        // New items come after earlier ones; for example, [a, b] merged with [c] gives [a, b, c].
        // Both arguments must be non-null lists, or a NullPointerException or ClassCastException
        // follows.
        List<JSShortcutData> res = new ArrayList<JSShortcutData>((List<JSShortcutData>)previousResult);
        res.addAll((List<JSShortcutData>)singleConf);
        return res;
    }

    @Override
    protected InputStream processConfig(Object data) throws Exception {
        Document document;
        // A List is rebuilt into a fresh document. Anything else is cast to Document, so any other
        // type throws ClassCastException.
        if (data instanceof List) {
            document = DOMHelper.createDocument();
            Element rootEl = document.createElement(EL_SHORTCUTS);
            document.appendChild(rootEl);
            List<JSShortcutData> list = (List<JSShortcutData>) data;
            Iterator<JSShortcutData> iter = list.iterator();
            while (iter.hasNext()) {
                JSShortcutData data1 = iter.next();
                Element shEl = document.createElement(EL_SHORTCUT);
                // Attributes are written in the map's iteration order, and an empty map produces a
                // shortcut element with no attributes.
                Map<String, String> attrs = data1.getPersistAttributes();
                for (Map.Entry<String, String> entry : attrs.entrySet()) {
                    shEl.setAttribute(entry.getKey(), entry.getValue());
                }
                rootEl.appendChild(shEl);
            }
        } else {
            document = (Document)data;
        }
        // The whole document is buffered in memory and returned as a new stream positioned at its
        // start.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DOMHelper.writeDocument(document, outputStream);
        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception {
        String path = location.getLocationPath();
        int scope;
        // Scope comes only from the path: files under user management give 4 for
        // favorite_shortcuts.xml and 3 for any other file, other paths under /.cydevia/ give 1,
        // and all remaining paths give 2. The user check must come first, because those paths also
        // start with /.cydevia/.
        if (path.startsWith("/.cydevia/user-management/users/")) {
            if (location.getLastComponent().equals("favorite_shortcuts.xml")) {
                scope = 4;
            } else {
                scope = 3;
            }
        } else if (path.startsWith("/.cydevia/")) {
            scope = 1;
        } else {
            scope = 2;
        }
        Document document = DOMHelper.parseDocument(content, null);
        Element root = document.getDocumentElement();
        // getElementsByTagName finds shortcut elements at any depth below the root, in document
        // order, not only its direct children.
        NodeList nodeList = root.getElementsByTagName(EL_SHORTCUT);
        List<JSShortcutData> res = new ArrayList<JSShortcutData>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element element = (Element) nodeList.item(i);
            // The LinkedHashMap keeps the order in which the NamedNodeMap lists the attributes;
            // DOM does not promise that this matches their order in the file.
            Map<String, String> attrs = new LinkedHashMap<String, String>();
            NamedNodeMap elAttrs = element.getAttributes();
            for (int j = 0; j < elAttrs.getLength(); j++) {
                Node node = elAttrs.item(j);
                attrs.put(node.getNodeName(), node.getNodeValue());
            }
            JSShortcutData data = new JSShortcutData();
            data.definitionScope = scope;
            // The factory maps the parameter names columns and sorting to their ExtParameter
            // classes and returns null for any other name.
            data.initFromPersistAttaributes(attrs, new JSShortcutData.IExtParamFactory() {
                @Override
                public IExtendedParameter create(String name) {
                    if ("columns".equals(name)) {
                        return new ExtParameterColumns();
                    } else if ("sorting".equals(name)) {
                        return new ExtParameterSorting();
                    } else {
                        return null;
                    }
                }
            });
            res.add(data);
        }
        return res;
    }
}
