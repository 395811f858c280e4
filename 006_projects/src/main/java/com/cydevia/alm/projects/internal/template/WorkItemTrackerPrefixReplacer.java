/*
 * Handles workitem.xml by parsing it as a DOM and finding the element whose id attribute is
 * linkedWorkItems. Each descendant item element whose own id attribute is workItem gets its text
 * prefix rewritten, and the document is serialized back into a stream.
 */
package com.cydevia.alm.projects.internal.template;

import com.cydevia.alm.projects.internal.template.TemplatePrefixProcessor.TrackerPrefix;
import com.cydevia.core.util.xml.DOMHelper;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WorkItemTrackerPrefixReplacer implements ITrackerPrefixReplacer {

    @Override
    public boolean canProcess(String targetFile) {
        return "workitem.xml".equals(targetFile);
    }

    @Override
    public InputStream process(InputStream in, TrackerPrefix trackerPrefix) throws Exception {
        Document document = DOMHelper.parseDocument(in, "UTF-8");
        processLinkedWorkItems(document, trackerPrefix);
        return TrackerPrefixUtils.getDocumentAsStream(document);
    }

    private void processLinkedWorkItems(Document document, TrackerPrefix trackerPrefix) {
        Element linkedWIsElement = DOMHelper.getElementByAttributeValue(document.getDocumentElement(), "id", "linkedWorkItems");

        // Without a linkedWorkItems element, the document is re-serialized with no changes.
        if (linkedWIsElement != null) {
            NodeList items = linkedWIsElement.getElementsByTagName("item");

            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);

                String id = item.getAttribute("id");

                // Only entries whose id attribute is exactly workItem are rewritten, so text OLD-8
                // becomes NEW-8. Other item entries are left as they are.
                if ("workItem".equals(id)) {
                    TrackerPrefixUtils.replacePrefix(item, trackerPrefix);
                }
            }
        }
    }

}
