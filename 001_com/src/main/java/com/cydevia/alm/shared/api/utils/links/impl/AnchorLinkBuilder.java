/*
 * Holds a standalone URL part for anchor links; anchor() returns that same part, so whatever
 * callers add to it appears in toEncodedURL().
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;

public class AnchorLinkBuilder implements EasyLinkBuilder {

    private EasyURLPart _anchor;

    public AnchorLinkBuilder() {
        _anchor = EasyURL.createPart();
    }

    @Override
    @NotNull
    public EasyURLPart anchor() {
        return _anchor;
    }

    @Override
    @NotNull
    public String toEncodedURL() {
        return _anchor.toEncodedURL();
    }

}
