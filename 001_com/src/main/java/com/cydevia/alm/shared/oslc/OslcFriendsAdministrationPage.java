/*
 * Page widget for the OSLC friend server administration UI. It builds the UI proxy's content,
 * wraps it in an HTMLJsGwtWidget registered as a child, and renders that widget.
 */
package com.cydevia.alm.shared.oslc;

import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsGwtWidget;

import org.jetbrains.annotations.NotNull;

public class OslcFriendsAdministrationPage extends JSPageWidget
{
    @NotNull
    private HTMLJsGwtWidget contentHTMLJsGwtWidget;

    public OslcFriendsAdministrationPage(@NotNull JSPageWidgetEnum widgetEnum)
    {
        super(widgetEnum);
        final OslcFriendsAdministrationPageUiProxy oslcFriendsAdministrationPageUIProxy = new OslcFriendsAdministrationPageUiProxy();
        // getUiProxy must run before initialize, because initialize needs the view that getUiProxy
        // creates.
        contentHTMLJsGwtWidget = new HTMLJsGwtWidget(oslcFriendsAdministrationPageUIProxy.getUiProxy(ClientUiContext.getInstance()));
        registerChild(contentHTMLJsGwtWidget);
        // Starts the asynchronous load; the grid fills in once the server answers.
        oslcFriendsAdministrationPageUIProxy.initialize();
    }

    @Override
    public void render(IHTMLJsBuilder builder)
    {
        contentHTMLJsGwtWidget.render(builder);
    }
}
