/*
 * Context menu entry that opens the same help popup as ContextHelpIcon, building the link with its
 * getHelpLink from the stored context id on click.
 */
package com.cydevia.portal.js.widgets;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.shared.localization.Localization;

public class ContextHelpMenuItem extends ContextMenuItem {

    private String contextId;

    public ContextHelpMenuItem(String contextId) {
        super(Localization.getString("form.button.help"), "/cydevia/ria/images/actions/help.png", null, null);
        this.contextId = contextId;
        onClickHandler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                open();
            }
        };
    }

    protected String getContextId() {
        return contextId;
    }

    private void open() {
        open2(ContextHelpIcon.getHelpLink(getContextId()));
    }

    /**
     * Same window name and size as ContextHelpIcon, so both open into one shared popup window.
     */
    private native void open2(String url)/*-{
		$wnd.open(url,'_path','directories=no, location=no, menubar=0, resizable=1, scrollbars=1, status=0, toolbar=0, width=1024, height=600');
    }-*/;

}
