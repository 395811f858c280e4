/*
 * Template method for rewriting prefixed IDs held as the text of item elements under the element
 * whose id attribute is records. fix walks every such item and passes its id attribute to the
 * subclass hook isItemForFix, which decides whether the item's text content is rewritten.
 */
package com.cydevia.alm.projects.internal.template;

import com.cydevia.alm.projects.internal.template.TemplatePrefixProcessor.TrackerPrefix;
import com.cydevia.core.util.xml.DOMHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class PrefixFixerInRecords {

    public void fix(@NotNull Document document, @NotNull TrackerPrefix trackerPrefix) {
        Element recordElement = DOMHelper.getElementByAttributeValue(document.getDocumentElement(), "id", "records");

        // A document without a records element is left unchanged.
        if (recordElement != null) {
            // getElementsByTagName matches item descendants at any depth, not only direct
            // children.
            NodeList items = recordElement.getElementsByTagName("item");

            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);

                // By the DOM contract, a missing id attribute reaches the hook as an empty string
                // rather than null.
                if (isItemForFix(item.getAttribute("id"))) {
                    TrackerPrefixUtils.replacePrefix(item, trackerPrefix);
                }
            }
        }
    }

    protected abstract boolean isItemForFix(@Nullable String itemType);
}
