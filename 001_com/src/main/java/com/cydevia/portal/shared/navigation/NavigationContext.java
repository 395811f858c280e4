/*
 * Carries one navigation request: the target site context, the page path and a parameter map, plus
 * a flag that forces the page to be requested and starts out false.
 */
package com.cydevia.portal.shared.navigation;

import java.util.Map;

public class NavigationContext {
    public NavigationContext() {
    }

    public NavigationContext(PortalSiteContext context, String pagePath, Map parameters) {
        this.context = context;
        this.pagePath = pagePath;
        this.parameters = parameters;
    }

    public PortalSiteContext context;

    public Map parameters;
    public String pagePath;

    public boolean forceRequestPage = false;
}
