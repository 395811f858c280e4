/*
 * Subclass of JTextBox that passes null as the last superclass constructor argument. It styles
 * itself with a class name from a shared CSS bundle that is created and injected into the page on
 * first use.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

public class ComponentTextBox extends JTextBox {
    /**
     * Null until cssComponent first runs; later calls reuse the same bundle and injected
     * stylesheet.
     */
    private static CssBundleComponent CSSBComponent = null;

    public interface CSSComponent extends CssResource {
        String Css();

        // In ComponentTextBox.css: Css is the style name for ComponentTextBox
        // Every function in this interface returns class name for css file
        String noOutline();
    }

    public static final CSSComponent cssComponent() {
        if (CSSBComponent == null) {
            CSSBComponent = (CssBundleComponent) GWT.create(CssBundleComponent.class);
            CSSBComponent.css().ensureInjected();
        }
        return CSSBComponent.css();
    }

    protected interface CssBundleComponent extends ClientBundle {
        @Source("ComponentTextBox.css")
        CSSComponent css();
    }

    public ComponentTextBox(String name, String value, boolean disabled, boolean monitorFocus) {
        super(name, value, disabled, monitorFocus, null);
    }

    @Override
    protected String StyleCss() {
        return cssComponent().Css();
    }

}
