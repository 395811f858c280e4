package com.cydevia.portal.js.wiki.editor;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.shared.wiki.WikiNode;

/**
 * Represents the converter that can transform the DOM structure into a {@link WikiNode} structure.
 * 
 */
public interface IDOM2WikiConvertor {

    /**
     * Converts given DOM structure to the WikiNode structure.
     * @param root
     *            Root element for conversion.
     * @param wikiParent
     *            Parent WikiNode of the given DOM tree.
     */
    void convert(Element root, WikiNode wikiParent);
}
