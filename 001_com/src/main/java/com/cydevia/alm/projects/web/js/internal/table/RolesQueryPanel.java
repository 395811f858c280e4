/*
 * Adds a button, placed before the usual splitter, to a simple query panel for user roles.
 * Clicking the button asks the user data service to refresh the access file. The returned string
 * is shown as HTML in a scrolling 800 by 500 popup that is registered as a child of the panel.
 */
package com.cydevia.alm.projects.web.js.internal.table;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.model.UserDataService;
import com.cydevia.alm.ui.client.model.UserDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.js.viewers.querypanel.SimpleQueryPanel;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Map;

public class RolesQueryPanel  extends SimpleQueryPanel  {
    private ToolbarButton refreshAccessButton;
    private final UserDataServiceAsync service = (UserDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(UserDataService.class));

    public RolesQueryPanel() {        
        // The localized create-role label is handed to the superclass.
        super(Localization.getString("administration.userManagement.button.createNewRole"));
    }
    
    
    
    @Override
    protected String renderSplitter(IHTMLJsBuilder builder) {
        // The button gets its own table cell, styled with the search button class, and the cell is
        // closed before the superclass writes its splitter.
        builder.appendElementStart("td", getSearchButtonClass(), null, null);//$NON-NLS-1$
        refreshAccessButton = new ToolbarButton(Localization.getString("administration.userManagement.synchronizeSVNAccessFile"), null, //$NON-NLS-1$
                null, new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        refreshAccessFile();
                    }
                }, false);

        // The button is registered as a child before it renders, which ties the widget to this
        // panel.
        registerChild(refreshAccessButton);
        refreshAccessButton.render(builder);
        builder.appendElementEnd("td");//$NON-NLS-1$

        return super.renderSplitter(builder);

    }

    protected void refreshAccessFile() {
        service.refreshAccessFile(new RPCCallback<String>() {

            @Override
            public void callback(String data) {
                // If the panel was detached while the call was pending, nothing is shown and the
                // parent callback is skipped.
                if (!isRegisteredWithParents()) {
                    return;
                }
                JSPopupWindow showResult = new JSPopupWindow(Localization.getString("administration.userManagement.synchronizeSVNAccessFile")); //$NON-NLS-1$
                registerChild(showResult);

                showResult.setHeight(500);
                showResult.setWidth(800);

                HTMLContainer content = new HTMLContainer();
                // The service's reply is inserted as HTML, so its markup is rendered rather than
                // shown as text.
                content.setHTMLContent(data);
                content.setStyles("overflow: scroll;padding:8pt;");//$NON-NLS-1$

                showResult.setContent(content);
                showResult.show();
                // The parent callback runs only after the popup is shown.
                executeParentCallback(data);
            }
            
        });
    }


    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        super.setParameters(context, subPath, parameters);
    }


}
