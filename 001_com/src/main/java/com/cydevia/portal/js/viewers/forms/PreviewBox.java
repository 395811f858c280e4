/*
 * Renders a form widget as a two-cell table row. The first cell holds the editor's field label
 * followed by a colon. The second holds the editor's own markup, styled by a class from a lazily
 * injected stylesheet. The widget must be an IJSEditor, because both cell renderers cast to it.
 */
package com.cydevia.portal.js.viewers.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.portal.shared.forms.HeaderBox;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class PreviewBox extends HeaderBox {
    private static CssBundle CSSB;

    /**
     * On the first call this creates the bundle and injects its stylesheet. Later calls reuse that
     * instance, so the ContentCell class is defined on the page before any row uses it.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public static interface CSS extends CssResource {
        String ContentCell();
    }

    protected static interface CssBundle extends ClientBundle {
        @Source("PreviewBox.css")
        CSS css();
    }
    
    public Node getJDOM() {
        return null;
    }

    @Override
    protected void renderWidget(IHTMLBuilder builder, Object widget) {
        
        // Label and content sit in separate cells, so a subclass can override renderWidgetLabel or
        // renderWidget2 alone and keep the row structure.
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", "cydevia-NameCell", null, null);
        renderWidgetLabel(builder, widget);
        builder.appendElementEnd("td");
        builder.appendElementStart("td", css().ContentCell(), null, null);
        renderWidget2(builder, widget);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
    }
    
    protected void renderWidget2(IHTMLBuilder builder, Object widget) {
        IJSEditor<?> editor  = (IJSEditor<?>)widget;
        editor.render(builder);
    }

    protected void renderWidgetLabel(IHTMLBuilder builder, Object widget) {
        IJSEditor<?> editor  = (IJSEditor<?>)widget;
        builder.appendText(editor.getModel().getFieldLabel() + ": ");
    }

}
