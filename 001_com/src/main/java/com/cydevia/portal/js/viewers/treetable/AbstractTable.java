/*
 * Container widget with no output and no element: render writes no markup and getJDOM returns
 * null.
 */
package com.cydevia.portal.js.viewers.treetable;

import com.google.gwt.dom.client.Element;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;

public class AbstractTable extends HTMLJsContainerWidget {

    @Override
    public void render(IHTMLJsBuilder b) {}

    @Override
    public Element getJDOM() {
        return null;
    }

}
