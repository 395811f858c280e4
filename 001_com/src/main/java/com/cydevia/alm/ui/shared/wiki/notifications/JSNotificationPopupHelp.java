/*
 * Shows a fixed-size info window whose body is the localized help text for a given key. The text
 * is wrapped in a paragraph inside a padded 400px-wide container, in a 500 by 300 window.
 */
package com.cydevia.alm.ui.shared.wiki.notifications;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.java2js.js.client.widgets.InfoWindow;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.shared.localization.Localization;

public class JSNotificationPopupHelp extends InfoWindow {
    
    /**
     * Created lazily by css2 and shared by all instances, so the stylesheet is injected only on
     * the first call.
     */
    private static CssBundle CSSB;
    
    protected interface CssBundle extends ClientBundle {
        @Source("JSNotificationPopupHelp.css")
        CSS css();
    }
    
    public interface CSS extends CssResource {
        String ico();
        
        String reportTableCell();
        
        String reportTableLabel();
        
        String reportTableError();
        
        String reportTableWarn();
        
        String icoLimitedMargin();
    }
    
    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
    public JSNotificationPopupHelp(String key) {
        super();
        HTMLContainer container = new HTMLContainer();
        container.setStyles("width: 400px;"
                + "padding: 10px;");
        // The key is appended to administration.help., so the key filter looks up
        // administration.help.filter.
        container.setHTMLContent("<p>" + Localization
                .getString("administration.help." + key) + "</p>");
        setInfoContent(container);
        setWidth(500);
        setHeight(300);
    }
}
