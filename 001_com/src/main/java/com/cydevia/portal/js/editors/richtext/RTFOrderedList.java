/*
 * Numbered-list variant of the list action: it passes the insertOrderedList command and
 * ordered=true to RTFListBase, and accepts only the exact node name ol as its formatting node.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Element;
import com.cydevia.reina.web.js.widgets.toolbar.IControlContainer;

public class RTFOrderedList extends RTFListBase {

    public RTFOrderedList(JSRichTextEditor editor, JSRichTextToolbar toolbar, IControlContainer controlContainer) {
        super(editor, "insertOrderedList", toolbar, controlContainer, "/cydevia/ria/images/RTF/UI_numberlist.gif", true);
    }

    @Override
    public boolean isFormatingNode(Element domNode, String nodeName) {
        return "ol".equals(nodeName);
    }
}
