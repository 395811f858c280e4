/*
 * Hosts the OSLC service provider administration screen inside a JS page: the constructor builds
 * the proxy's shared widget, wraps it for HTML rendering and registers it as a child, and render
 * only delegates to that wrapper.
 */
package com.cydevia.alm.shared.oslc;

import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsGwtWidget;

import org.jetbrains.annotations.NotNull;

public class OslcServiceProvidersAdministrationPage extends JSPageWidget {

    @NotNull
    private HTMLJsGwtWidget contentHTMLJsGwtWidget;

    public OslcServiceProvidersAdministrationPage(@NotNull JSPageWidgetEnum widgetEnum) {
        super(widgetEnum);
        OslcServiceProvidersAdministrationPageUiProxy oslcServiceProvidersAdministrationPageUIProxy = new OslcServiceProvidersAdministrationPageUiProxy();
        this.contentHTMLJsGwtWidget = new HTMLJsGwtWidget(oslcServiceProvidersAdministrationPageUIProxy.getUiProxy(ClientUiContext.getInstance()));
        this.registerChild(this.contentHTMLJsGwtWidget);
        // Must come after the getUiProxy call above, since initialize reaches the view through
        // getView, which throws IllegalStateException until the view exists.
        oslcServiceProvidersAdministrationPageUIProxy.initialize();
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        this.contentHTMLJsGwtWidget.render(builder);
    }

}
