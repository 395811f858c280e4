package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;

/**
 * Final form of a built link, offering several URL renderings.
 */
public interface PortalLink {

    @NotNull
    String toEncodedAbsoluteUrlWithRedirect();

    /**
     * Use this method, when the link is presented on the user interface or if you are working with urls using javascript.
     * <p/>
     * The method assumes you will encode the resulting url yourself.
     */
    @NotNull
    String toEncodedAbsoluteUrl();

    /**
     * This method is good for example for redirects.
     */
    @NotNull
    String toEncodedRelativeUrl();

    /**
     * Renders the link as an encoded anchor.
     */
    @NotNull
    String toEncodedAnchor();

}
