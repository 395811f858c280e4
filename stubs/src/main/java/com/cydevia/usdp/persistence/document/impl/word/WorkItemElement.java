// Stand-in for the host's work item element of a Word 2003 XML (WordML) document, whose fields are custom XML elements.
package com.cydevia.usdp.persistence.document.impl.word;

import com.cydevia.usdp.persistence.document.impl.INodeDelegate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class WorkItemElement {

    private static final String CUSTOM = "custom";
    private static final String NAME = "name";

    private WorkItemElement() {
    }

    /**
     * Appends to the custom fields element a paragraph "label: " followed by an empty custom element
     * (same namespace prefix as the custom fields element) named by the key, and returns that custom element.
     */
    public static Object createCustomField(INodeDelegate delegate, Element customFieldsEl, String key, String label) {
        Document doc = customFieldsEl.getOwnerDocument();
        String name = customFieldsEl.getNodeName();
        int colon = name.indexOf(':');
        String tag = colon > 0 ? name.substring(0, colon + 1) + CUSTOM : CUSTOM;

        Element p = doc.createElement("w:p");
        Element run = doc.createElement("w:r");
        Element rPr = doc.createElement("w:rPr");
        rPr.appendChild(doc.createElement("w:b"));
        run.appendChild(rPr);
        Element t = doc.createElement("w:t");
        t.setAttribute("xml:space", "preserve");
        t.setTextContent(label + ": ");
        run.appendChild(t);
        p.appendChild(run);

        Element custom = doc.createElement(tag);
        custom.setAttribute(NAME, key);
        p.appendChild(custom);
        customFieldsEl.appendChild(p);
        return custom;
    }
}
