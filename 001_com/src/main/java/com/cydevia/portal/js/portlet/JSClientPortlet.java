package com.cydevia.portal.js.portlet;

import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.FormElement;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.cydevia.portal.shared.portlet.IPortletData;
import com.cydevia.portal.shared.portlet.JSPortletConfig;
import com.cydevia.portal.shared.portlet.JSPortletPreferences;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JWindow;

/**
 * Client-side portlet: init registers it, render builds a new container, and cleanUp detaches it.
 */
public abstract class JSClientPortlet<T extends IPortletData> {

    public static final String MODE_VIEW = "view";
    public static final String MODE_EDIT = "edit";
    public static final String MODE_HELP = "help";
    protected JSPortletConfig portletConfig;
    protected T data;
    protected JSPortletPreferences preferences;
    protected DivElement container;
    protected String mode;

    /**
     * Registers this portlet with the top-level window.
     */
    public void init(JSPortletConfig portletConfig) {
        this.portletConfig = portletConfig;
        JWindow.getTopLevelWindow().registerPortlet(this);
    }

    public void cleanUp() {
        portletConfig = null;
        data = null;
        preferences = null;
        // Removes the rendered container from the DOM so a later render starts fresh.
        if (container != null) {
            JSUtil.removeChild(container);
            container = null;
        }
    }

    public final void setData(T data) {
        this.data = data;
    }

    public final void setPreferences(JSPortletPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Each call creates a new container div; renderView fills it and the caller inserts the node
     * returned.
     */
    public Node render(String mode) {
        this.mode = mode;
        container = Document.get().createDivElement();
        renderView();
        return container;
    }

    protected abstract void renderView();

    /**
     * To store changed preferences, client code should call this method and than data will be
     * stored on server. Important: need to avoid re-rendering its view before end of server
     * request! Something like window.close() should be the last statement of user action
     * processing else resulted request can be cancelled and no client-side preferences changes
     * would be written
     */
    protected final void storePreferences() {
        // The form posts into this hidden iframe so that the response does not navigate the page.
        final IFrameElement iframe = Document.get().createIFrameElement();
        iframe.setName("hidden_submit_iframe");
        iframe.getStyle().setDisplay(Style.Display.NONE);
        JWindow.getTopLevelWindow().addContent(iframe);

        final FormElement form = Document.get().createFormElement();
        // The form is attached to the document before it is submitted.
        JWindow.getTopLevelWindow().addContent(form);
        form.setMethod("POST");
        // preferences must be set through setPreferences before this is called, or this line
        // throws a NullPointerException.
        form.setAction(preferences.getActionURL());
        // Must match the iframe name set above.
        form.setTarget("hidden_submit_iframe");

        final InputElement input = Document.get().createHiddenInputElement();
        // This is the field name the server receives; no value is set on it here.
        input.setName("portletPreferencesMap");
        form.appendChild(input);

        form.submit();
    }

}
