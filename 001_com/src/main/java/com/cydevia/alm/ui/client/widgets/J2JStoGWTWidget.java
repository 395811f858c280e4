/*
 * Wraps an IHTMLJsWidget as a GWT HTML widget: the constructor renders it once into a builder from
 * ClientUiContext and sets the resulting markup as this widget's HTML, while onResize forwards
 * each resize to the wrapped widget's sizeChanged.
 */
package com.cydevia.alm.ui.client.widgets;

import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.RequiresResize;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

public class J2JStoGWTWidget extends HTML implements RequiresResize {

    private final IHTMLJsWidget widget;

    public J2JStoGWTWidget(IHTMLJsWidget w) {
        widget = w;
        IHTMLJsBuilder b = ((IHTMLJsBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt());
        widget.render(b);
        setHTML(b.toString());
    }
    
    @Override
    public void onResize() {
        widget.sizeChanged();
    }
    
}
