/*
 * Reads and writes work-item query parameters as a string map; the setter also takes the portal
 * site and a type.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.cydevia.portal.shared.navigation.PortalSiteContext;

import java.util.Map;

public interface IWorkItemsQPOrTable {

    public abstract Map<String, String> getWorkItemQParameters();

    public abstract void setWorkItemQParameters(PortalSiteContext site, String type, Map<String, String> parameters);
}
