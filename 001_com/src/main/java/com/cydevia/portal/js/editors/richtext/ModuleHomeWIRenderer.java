/*
 * Locates DOM elements that the rich-text editor uses by their ids. This covers the element for a
 * given editor field and the editor's working container, whose id is also used by
 * ModuleHomeMacroUtil to decide whether an element is top level.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;

public class ModuleHomeWIRenderer {

    public static final String EDITOR_WORKING_CONTAINER = "cydevia_editor_working_container";

    public static Element getFieldElement(Element root, final String fieldId) {
        // An array is used so the anonymous visitor can assign the result.
        final Element[] result = new Element[1];
        CydeviaGWTUtil.visitDOMElements(root, new CydeviaGWTUtil.DefaultDOMVisitor() {
            public boolean visit(Node domNode) {
                if(ModuleHomeMacroUtil.isEditorFieldElement(domNode, fieldId)) {
                    result[0] = Element.as(domNode);
                }
                // The visit never stops early, so when several elements match, the last one
                // visited is returned. If none match, the result is null.
                return true; // continue visiting
            }
        });
        return result[0];
    }

    public static boolean isEditorWorkingContainer(Node domNode) {
        if(Element.is(domNode)) {
            Element element = (Element) domNode;
            return EDITOR_WORKING_CONTAINER.equals(element.getId());
        }
        return false;
    }
}
