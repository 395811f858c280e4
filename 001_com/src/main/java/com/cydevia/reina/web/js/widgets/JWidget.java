package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;

/**
 * Base of the client widgets that render themselves as HTML and then find their DOM node again.
 */
public abstract class JWidget {

    /**
     * Whether the widget is to be shown; subclasses render hidden widgets with display none.
     */
    protected boolean visible = true;

    /**
     * The widget's rendered DOM node, or null when it is not rendered (yet).
     */
    public Node getJDOM() {
        // Returns null here, so setVisible only records the flag until a subclass returns its
        // rendered node.
        return null;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Shows or hides the widget; a rendered one changes at once.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        Node node = getJDOM();
        // Only an element carries a style; with no node or a non-element node, only the flag
        // changes and rendering applies it later.
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
            Element element = Element.as(node);
            if (visible) {
                // Clearing display lets the stylesheet decide it again instead of forcing block or
                // inline.
                element.getStyle().clearDisplay();
            } else {
                element.getStyle().setDisplay(Style.Display.NONE);
            }
        }
    }
}
