package com.cydevia.portal.shared.navigation;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Internal usage only. Implementation uses GWT-RPC protocol.
 */
public interface IPortalSite extends IsSerializable {

    /**
     * Retrieve the page given by a hashpath and possibly the parameters.
     * 
     * @param pagePath
     * @param parameters
     * @param extendedParameters
     * @param discardSubPath
     * @return the page
     */
    IPage getPage(String pagePath, Map parameters, Map extendedParameters, boolean discardSubPath);

    /**
     * @param shortcut shortcut to retrieve the page for
     * @return page from shortcut
     */
    IPage getShortcutPage(JSShortcutData shortcut);

    /**
     * Top of the folder tree for this site.
     */
    IFolder getRootFolder();

    ArrayList<JSShortcutData> getFavoritesShortcuts();

    /**
     * Tells the caller whether the administration UI may be offered for this site.
     */
    boolean canUseAdminstration();

    PortalSiteContext getContext();

    @Nullable
    JSShortcutData getShortcutData();
}
