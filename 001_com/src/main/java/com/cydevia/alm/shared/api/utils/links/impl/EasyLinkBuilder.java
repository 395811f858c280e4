/*
 * URL under construction: callers extend the part from anchor(), then toEncodedURL() renders the
 * whole.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;

public interface EasyLinkBuilder {

    String ROOT_FOLDER = "cydevia";

    @NotNull
    EasyURLPart anchor();

    @NotNull
    String toEncodedURL();

}
