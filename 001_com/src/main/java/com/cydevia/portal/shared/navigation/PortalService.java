/*
 * Static access point to one shared IPortal, which the first getPortal call creates as a Portal
 * wrapping a new URLHashParser.
 */
package com.cydevia.portal.shared.navigation;

import com.cydevia.portal.internal.shared.navigation.Portal;
import com.cydevia.portal.internal.shared.navigation.URLHashParser;

public class PortalService {

    private static IPortal portal;

    public static IPortal getPortal() {
        if (portal == null) {
            portal = new Portal(new URLHashParser());
        }
        return portal;
    }

    /**
     * Forwards the provider to the shared portal, creating the portal first if no call has done so
     * yet.
     */
    public static void setShortcutProvider(IShortcutProvider shortuctProvider) {
        getPortal().setShortcutProvider(shortuctProvider);
    }

}
