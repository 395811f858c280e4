/*
 * Removes a custom descriptor from a descriptors XML by name. removeCustomDescriptor deletes the
 * custom-descriptor element whose name attribute matches, then deletes every extension element
 * inside the descriptor named all whose trimmed text equals that name. getCustomDescriptor serves
 * both lookups and, through getDoc, triggers parsing of the opened file.
 */
package com.cydevia.alm.install;

import com.cydevia.alm.install.utils.DOMHelper;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DescriptorsEditor extends AbstractXMLEditor {

    private static final String DESCRIPTORS = "descriptors";
    private static final String CUSTOM_DESCRIPTOR = "custom-descriptor";
    private static final String NAME = "name";
    private static final String EXTENSION = "extension";
    private static final String CUSTOM_DESCRIPTOR_ALL = "all";

    public DescriptorsEditor() {
        super(DESCRIPTORS);
    }
    
    public void removeCustomDescriptor(String name) throws Exception {
        // individual custom descriptor
        Element descEl = getCustomDescriptor(name);
        if (descEl != null) {
            descEl.getParentNode().removeChild(descEl);
            setDirty();
        }
        // extension in the "all" custom descriptor
        Element allEl = getCustomDescriptor(CUSTOM_DESCRIPTOR_ALL);
        List<Element> extensionEls = DOMHelper.getContainedElements(allEl,
                EXTENSION);
        Iterator<Element> iter = extensionEls.iterator();
        while (iter.hasNext()) {
            Element extensionEl = iter.next();
            String extension = DOMHelper.getContainedText(extensionEl);
            // Trimming lets an extension written with surrounding whitespace still match, so text
            // " xml " matches the name xml.
            if ((name.equals(extension.trim()))) {
                extensionEl.getParentNode().removeChild(extensionEl);
                setDirty();
            }
        }
    }

    private Element getCustomDescriptor(String name) throws Exception {
        Document doc = getDoc();
        Element rootEl = doc.getDocumentElement();
        List<Element> descEls = DOMHelper.getContainedElements(rootEl,
                CUSTOM_DESCRIPTOR);
        Iterator<Element> iterator = descEls.iterator();
        while (iterator.hasNext()) {
            Element descEl = iterator.next();
            String descName = DOMHelper.getAttributeValue(descEl, NAME);
            // The first custom-descriptor under the root with a matching name attribute wins; null
            // means none matched.
            if (name.equals(descName)) {
                return descEl;
            }
        }
        return null;
    }
}
