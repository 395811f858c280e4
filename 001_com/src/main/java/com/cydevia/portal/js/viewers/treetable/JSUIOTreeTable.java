package com.cydevia.portal.js.viewers.treetable;

import com.google.gwt.dom.client.Element;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;

/**
 * 
 * @param <T>
 *            the type of the object belonging to the table
 */
public class JSUIOTreeTable<T> extends HTMLJsContainerWidget {

    /**
     * Renders nothing, leaving tree table output entirely to overriding code.
     */
    @Override
    public void render(final IHTMLJsBuilder b) {}

    @Override
    public Element getJDOM() {
        // No DOM element is exposed for this widget, so callers get null.
        return null;
    }

}
