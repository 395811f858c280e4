/*
 * Lazily creates the GWT client bundle for CssFonts.css and injects its styles into the page on
 * first use. Callers can use the basic and small class names from css() without a separate setup
 * call. The bundle is cached in a static field, so the injection happens once.
 */
package com.cydevia.reina.web.js.css;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

public class CssFonts
{
    private static CssBundle CSSB = null;

    public final static CSS css()
    {
        if(CSSB==null)
        {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
    public static interface CSS extends CssResource
    {
        String basic();
        
        String small();
    }

    protected static interface CssBundle extends ClientBundle
    {
        /**
         * The stylesheet path is resolved relative to this class's package.
         */
        @Source("CssFonts.css")
        CSS css();
    }
}
