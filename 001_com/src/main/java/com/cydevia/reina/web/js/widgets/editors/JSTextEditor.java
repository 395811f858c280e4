/*
 * Edits plain String values in the shared single-line text editor base. Every conversion between
 * value and text returns the input unchanged, no key is filtered and validate never reports an
 * error. Its own stylesheet bundle supplies the active and inactive class names and is created and
 * injected on first use through css2.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

public class JSTextEditor extends JSAbstractTextEditor<String> {

    public static interface CSS extends CssResource {

        String Inactive();

        String Active();

    }

    protected static interface CssBundle extends ClientBundle {

        @Source("JSTextEditor.css")
        JSTextEditor.CSS css();
    }

    private static CssBundle CSSB;

    /**
     * Builds the bundle and injects its CSS on the first call only; later calls reuse the same
     * resource.
     */
    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public JSTextEditor() {
    }

    @Override
    protected String getActiveClass() {
        return css2().Active();
    }

    @Override
    protected String getInactiveClass() {
        return css2().Inactive();
    }

    @Override
    protected String convertValueToString(String value) {
        return value;
    }

    @Override
    protected String getInvalidKeyMessage() {
        return null;
    }

    @Override
    protected boolean isInvalidKey(int charCode) {
        return false;
    }

    @Override
    protected String covertValueFromString(String value) {
        return value;
    }

    @Override
    protected boolean useKeyFilter() {
        return false;
    }

    @Override
    public String validate() {
        return null;
    }

}
