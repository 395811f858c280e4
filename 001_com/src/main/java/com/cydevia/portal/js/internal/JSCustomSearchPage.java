/*
 * Shows an external custom search inside a frame. Using pathID, it looks up the search definition
 * in the workbench start-up data. It puts the URL-encoded "query" parameter into that search's URL
 * pattern and points the frame at the result.
 */
package com.cydevia.portal.js.internal;

import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.internal.shared.navigation.CustomSearchInfo;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.JFrame;

import java.util.List;
import java.util.Map;

public class JSCustomSearchPage extends JSPageWidget {

    private JFrame frame = new JFrame(null);

    public JSCustomSearchPage(JSPageWidgetEnum widgetEnum) {
        super(widgetEnum);
    }

    @Override
    public void render(IHTMLJsBuilder buffer) {
        frame.render(buffer);
    }

    @Override
    public void setParameters(PortalSiteContext context, String pathID, Map<String, String> parameters) {
        // With no pathID the frame keeps whatever it showed before.
        if (pathID == null) {
            return;
        }
        String query = parameters.get("query"); //$NON-NLS-1$
        // The query is encoded so it can sit safely inside the URL, so "a b" becomes "a%20b".
        query = JSContext.encodeURIComponent(query);
        List<CustomSearchInfo> customSearches = Workbench.getInstance().getInitData().customSearches;
        for (CustomSearchInfo customSearchInfo : customSearches) {
            // The first definition whose id matches wins. If none matches, the frame URL stays
            // unchanged.
            if (pathID.equals(customSearchInfo.id)) {
                String url = customSearchInfo.urlPattern;
                url = url.replaceAll("\\[query\\]", query); //$NON-NLS-1$
                frame.setUrl(url);
                break;
            }
        }
    }

}
