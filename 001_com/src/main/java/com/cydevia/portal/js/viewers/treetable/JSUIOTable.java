package com.cydevia.portal.js.viewers.treetable;

import com.google.gwt.dom.client.Element;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;

/**
 * 
 * @param <T>
 *            the type of the object belonging to the table
 */
public class JSUIOTable<T> extends HTMLJsContainerWidget {

    /**
     * Produces no HTML, so the table shows nothing until a subclass overrides rendering.
     */
    @Override
    public void render(final IHTMLJsBuilder b) {}

    @Override
    public Element getJDOM() {
        // No backing element is exposed; callers must handle null.
        return null;
    }

}
