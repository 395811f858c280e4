/*
 * Page that only renders, as styled text, the inaccessible message of the page NavigationControler
 * holds as current when this instance is created.
 */
package com.cydevia.portal.js.navigation;

import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLStyledTextWidget;

public class InaccesiblePage extends JSPageWidget {

    private HTMLStyledTextWidget text = new HTMLStyledTextWidget(NavigationControler.getInstance().getCurrentPage().getInaccesibleMsg(), null);

    public InaccesiblePage(JSPageWidgetEnum widget) {
        super(widget);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        text.render(builder);
    }
}
