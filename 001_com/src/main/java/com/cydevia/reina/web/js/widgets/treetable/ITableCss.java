/*
 * Creates the tree-table stylesheet bundle on first use, injects it once, and exposes its class
 * names through css().
 */
package com.cydevia.reina.web.js.widgets.treetable;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

public class ITableCss {
    // css
    protected interface CssBundle extends ClientBundle {
        @Source("ITableCss.css")
        CSS css();
    }

    private static CssBundle CSSB;

    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Keep method names equal to css styles
     */
    public interface CSS extends CssResource {
        String CellSecond();

        String Cell();

        String MainTable();

        String Headers();

        String HeadersCell();
    }

}
