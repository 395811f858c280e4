package com.cydevia.alm.shared.api.utils.links.impl;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.internal.RendererBase;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Html link that is relative (should always start with a slash) and encoded.
 */
public class EncodedRelativeHtmlLink implements HtmlLink {

    private final String _url;

    /**
     * Null is accepted here but would come back from the NotNull getters.
     */
    public EncodedRelativeHtmlLink(@Nullable String url) {
        _url = url;
    }

    /**
     * This always returns the url. There is no way to construct a relative
     * link out of what we got.
     *
     * @return the url
     */
    @Override
    @NotNull
    public String toEncodedRelativeUrl(@SuppressWarnings("unused") @NotNull String baseUrl) {
        // The base URL is ignored; the stored url is assumed to be relative already.
        return _url;
    }

    /**
     * This constructs the full URL by appending and assumes that the relative
     * link begins with the slash.
     *
     * @param baseUrl
     * @return base+url
     */
    @Override
    @NotNull
    public String toEncodedAbsoluteUrl(@NotNull String baseUrl) {
        checkBaseUrl(baseUrl);
        return baseUrl + _url;
    }

    public static void checkBaseUrl(@Nullable String baseUrl) {
        // Rejects null, empty and whitespace-only base URLs.
        if (StringUtils.isEmptyTrimmed(baseUrl)) {
            throw new IllegalArgumentException("baseUrl is null or empty");
        }
    }

    @Override
    @NotNull
    public String toString() {
        return new GwtIncompatibleHelper<Void, String>() {

            private static final long serialVersionUID = 1L;

            @Override
            @NotNull
            @GwtIncompatible
            public String runWithReturnNN() {
                HtmlBuilderTarget target = RendererBase.getTarget();
                if (target != null) {
                    // An active render target picks the encoding; otherwise a readable debug
                    // string is returned.
                    return StringUtils.getNotNull(target.toEncodedUrl(EncodedRelativeHtmlLink.this));
                }
                return new StringBuilder("Html Link: ").append(EncodedRelativeHtmlLink.this._url).toString(); //$NON-NLS-1$
            }

        }.runWithReturnNN();
    }

}
