/*
 * Shows a fixed-size info window whose body is a localized message formatted with the current
 * page's origin. The body is styled with a shared font class plus a message class from a lazily
 * injected CSS bundle. The window registers itself with the given parent while open, and its close
 * callback unregisters it.
 */
package com.cydevia.alm.ui.client.tracker.cards;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Window;
import com.cydevia.java2js.js.client.widgets.InfoWindow;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.shared.localization.Localization;

public class DisabledClipboardInfoWindow extends InfoWindow {

    public interface CSS extends CssResource {
        String message();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("DisabledClipboardInfoWindow.css")
        CSS css();
    }

    /**
     * Null until messageCss() first runs; shared by every window of this class.
     */
    private static CssBundle messageCss = null;

    private final static CssBundle messageCss() {

        // Creating the bundle only on the first call means its style sheet is injected into the
        // page once.
        if (messageCss == null) {
            messageCss = GWT.create(CssBundle.class);
            messageCss.css().ensureInjected();

        }
        return messageCss;
    }

    public void open(final HTMLJsContainerWidget parent) {
        this.setWidth(640);
        this.setHeight(270);

        final HTMLContainer cont = new HTMLContainer();

        // The two class names are joined by one space so the container carries both.
        final StringBuilder style = new StringBuilder();
        style.append(CssFonts.css().basic());
        style.append(" ");
        style.append(messageCss().css().message());
        cont.setCssClass(style.toString());
        cont.setHTMLContent(Localization.getString("richtext.toolbar.message.documentsAndWiki.clipboarDisabledNextSteps",
                Window.Location.getProtocol() + "//" + Window.Location.getHost()));

        setInfoContent(cont);
        parent.registerChild(this);
        show();
        // Closing undoes the registerChild call above, so the parent does not keep a closed window
        // as a child.
        setCloseCallback(new IJSCallback() {
            @Override
            public void callBack() {
                parent.unRegisterChild(DisabledClipboardInfoWindow.this);
            }
        });
    }

}
