/*
 * Clickable help icon that opens the help page for a context id in a popup window. Both
 * constructors wire the same click handler, which reads the current context id, builds the link
 * with getHelpLink and opens it through native JavaScript. The context id is read at click time,
 * so setContextId takes effect on the next click. setVisible acts only when the visibility really
 * changes.
 */
package com.cydevia.portal.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.shared.localization.Localization;

public class ContextHelpIcon extends JIconAction {

    protected interface CssBundle extends ClientBundle {
        @Source("ContextHelpIcon.css")
        CSS css();
    }

    public interface CSS extends CssResource {
        String Css();
    }

    private static CssBundle CSSB;

    /**
     * Creates the style bundle lazily and injects its stylesheet on the first call; the
     * constructors use it for the icon's class name.
     */
    public static final CSS css3() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    protected String contextId;
    protected IJSEventHandler handler = null;

    public ContextHelpIcon(String contextId) {
        super("/cydevia/ria/images/wizards/HelpWizard.png", null, css3().Css(), Localization.getString("form.button.help"), true);
        this.contextId = contextId;
        handler = new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                open();
            }
        };
        setClickHandler(handler);
    }

    /**
     * Allows you to specify different icon url
     */
    public ContextHelpIcon(String contextId, String url) {
        super(url, null, css3().Css(), Localization.getString("form.button.help"), true);
        this.contextId = contextId;
        handler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                open();
            }
        };
        setClickHandler(handler);
    }

    protected String getContextId() {
        return contextId;
    }

    private void open() {
        open2(getHelpLink(getContextId()));
    }

    /**
     * Opens the URL in a browser window named _path at 1024 by 600 pixels; a window already open
     * under that name is reused.
     */
    private native void open2(String url)/*-{
		$wnd.open(url,'_path','directories=no, location=no, menubar=0, resizable=1, scrollbars=1, status=0, toolbar=0, width=1024, height=600');
    }-*/;

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    @Override
    public void setVisible(boolean visible) {
        // XOR is true only when the value changes, e.g. true ^ true is false, so repeating the
        // current value does nothing and fires no event.
        boolean change = this.visible ^ visible;
        this.visible = visible;
        if (change) {
            updateStyle();
            // The image's display is changed only after rendering; before that only the flag and
            // style are updated.
            if (wasRendered && getIcon() != null) {
                img.getStyle().setDisplay(visible ? Style.Display.INLINE : Style.Display.NONE);
            }
            fireVisibleChanged();
        }
    }

    public static String getHelpLink(String contextId) {
        // The contextId is appended after a fixed prefix, e.g. "foo" gives
        // ...contextId=com.cydevia.xray.web.foo.
        return "/cydevia/help/index.jsp?tab=links&contextId=com.cydevia.xray.web." + contextId;
    }

}
