/*
 * Supplies the panel type for the JavaScript side: each createPanel call returns a new
 * JSPreviewPanel as the IHTMLPanel implementation.
 */
package com.cydevia.reina.web.js.widgets;

import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.reina.web.shared.html.IHTMLPanel;
import com.cydevia.reina.web.shared.html.IHTMLWidgetFactory;

/**
 * Implementation of {@link IHTMLWidgetFactory} used for JavaScript.
 */
public class HTMLJsWidgetFactory implements IHTMLWidgetFactory {

    public IHTMLPanel createPanel() {
        return new JSPreviewPanel();
    }


}
