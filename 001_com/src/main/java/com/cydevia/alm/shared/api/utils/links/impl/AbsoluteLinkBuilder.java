/*
 * Starts an absolute link from the context's base URL with the shared root folder appended and
 * marked as a folder; callers extend its anchor part, then encode the whole URL.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;

public class AbsoluteLinkBuilder implements EasyLinkBuilder {

    private EasyURL _url;

    public AbsoluteLinkBuilder(UiContext context) {
        _url = new EasyURL(context.baseUrl());
        _url.addPathPart(ROOT_FOLDER);
        _url.setFolder(true);
    }

    @Override
    @NotNull
    public EasyURLPart anchor() {
        return _url.getAnchorPart();
    }

    @Override
    @NotNull
    public String toEncodedURL() {
        return _url.toEncodedURL();
    }

}
