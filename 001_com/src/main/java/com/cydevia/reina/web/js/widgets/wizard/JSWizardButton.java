/*
 * A JButton variant for wizard button bars whose container, icon and label style class names come
 * from a CSS bundle that is created and injected into the page lazily, on first use.
 */
package com.cydevia.reina.web.js.widgets.wizard;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JButton;

public class JSWizardButton extends JButton {

    private static CssBundle CSSB;

    /**
     * Creates and injects the bundle only on the first call; later calls return the cached CSSB,
     * so every wizard button shares one injected stylesheet.
     */
    public final static CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }

        return CSSB.css();
    }

    public JSWizardButton(String label, String imgSrc, String tooltip, IJSEventHandler handler, boolean isIcon,
            boolean isEnding) {
        // The button's outer style is the bundle's Css class, and the two overrides below swap in
        // the bundle's icon and label classes.
        super(label, null, tooltip, handler, isIcon, css2().Css());
    }

    @Override
    protected String StyleIcon() {
        return JSWizardButton.css2().Icon();
    }

    @Override
    protected String StyleLabel() {
        return JSWizardButton.css2().Label();
    }

    protected static interface CssBundle extends ClientBundle {
        @ClientBundle.Source("JSWizardButton.css")
        CSS css();
    }

    public interface CSS extends CssResource {

        String Css();

        String Icon();

        String IconDisabled();

        String EndingCss();

        String Label();
    }

}
