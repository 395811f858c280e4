package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;

/**
 * Link whose URL needs a caller-supplied base URL ending with a slash.
 */
public interface HtmlLink {

    /**
     * Use this method, when the link is presented on the user interface or if you are working with urls using javascript.
     * <p/>
     * The method assumes you will encode the resulting url yourself.
     * <p/>
     * The base url is expected to ends with slash
     */
    @NotNull
    String toEncodedRelativeUrl(@NotNull String baseUrl);

    /**
     * Use this method, when the link is presented on the user interface or if you are working with urls using javascript.
     * <p/>
     * The method assumes you will encode the resulting url yourself.
     * <p/>
     * The base url is expected to ends with slash
     */
    @NotNull
    String toEncodedAbsoluteUrl(@NotNull String baseUrl);

}
