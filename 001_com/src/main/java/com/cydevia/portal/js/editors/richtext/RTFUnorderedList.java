/*
 * Bulleted-list action: it runs the editor's insertUnorderedList command through the list base
 * class and recognises only ul elements as its formatting nodes.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Element;
import com.cydevia.reina.web.js.widgets.toolbar.IControlContainer;

public class RTFUnorderedList extends RTFListBase {

    public RTFUnorderedList(JSRichTextEditor editor, JSRichTextToolbar toolbar, IControlContainer controlContainer) {
        super(editor, "insertUnorderedList", toolbar, controlContainer, "/cydevia/ria/images/RTF/UI_bulletlist.gif", false); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public boolean isFormatingNode(Element domNode, String nodeName) {
        return "ul".equals(nodeName); //$NON-NLS-1$
    }

    @Override
    public boolean isNotDefaultFormatingNode(Element domNode, String nodeName, boolean isMSIE) {
        // No ul form is treated as non-default.
        return false;
    }

}
