/*
 * Wraps URL strings that are already encoded as HtmlLink objects, and each factory returns null
 * for null or blank input. fromEncodedUrl passes URLs beginning with /cydevia/ to
 * fromEncodedRelativeUrl, which wraps them in EncodedRelativeHtmlLink. Any other URL gets an
 * anonymous link whose relative form strips a matching base URL. fromEncodedAbsoluteUrl returns
 * the string unchanged for both forms.
 */
package com.cydevia.alm.shared.api.utils.links;

import com.cydevia.alm.shared.api.utils.links.impl.EncodedRelativeHtmlLink;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlLinkFactory {

    private HtmlLinkFactory() {
        // prevent instantiation
    }

    /**
     * This is intended to use for urls that are already encoded.
     * <p/>
     * Urls starting with /cydevia/ are treated as relative urls.
     */
    @Nullable
    public static HtmlLink fromEncodedUrl(@Nullable final String url) {
        // Blank input as judged by isEmptyTrimmed gives no link at all, so callers must handle
        // null.
        if (StringUtils.isEmptyTrimmed(url)) {
            return null;
        } else {
            // The prefix is tested on a lower-cased copy, so the test ignores case here.
            if (url.toLowerCase().startsWith("/cydevia/")) {
                return fromEncodedRelativeUrl(url);
            } else {
                return new HtmlLink() {

                    @NotNull
                    @Override
                    public String toEncodedRelativeUrl(@NotNull final String baseUrl) {
                        // Applies the same base URL check as the relative link type before any
                        // prefix matching.
                        EncodedRelativeHtmlLink.checkBaseUrl(baseUrl);

                        final String lowerCaseUrl = url.toLowerCase();
                        final String lowerCaseBaseUrl = baseUrl.toLowerCase();

                        if (lowerCaseUrl.startsWith(lowerCaseBaseUrl)) {
                            return url.substring(baseUrl.length());
                        } else {

                            final String lowerCaseUrlWithoutProtcolPrefix = removeProtocolPrefix(lowerCaseUrl);
                            final String lowerCaseBaseUrlWithoutProtcolPrefix = removeProtocolPrefix(lowerCaseBaseUrl);

                            if (lowerCaseUrlWithoutProtcolPrefix.startsWith(lowerCaseBaseUrlWithoutProtcolPrefix)) {
                                return url.substring(url.length() - lowerCaseUrlWithoutProtcolPrefix.length() + lowerCaseBaseUrlWithoutProtcolPrefix.length());
                            } else {
                                // No shared host prefix, so the "relative" form is the full URL as
                                // given.
                                return url;
                            }

                        }
                    }

                    @NotNull
                    private String removeProtocolPrefix(@NotNull String lowerCaseUrl) {
                        if (lowerCaseUrl.startsWith("http://")) {
                            return lowerCaseUrl.substring("http://".length());
                        } else if (lowerCaseUrl.startsWith("https://")) {
                            return lowerCaseUrl.substring("https://".length());
                        }

                        return lowerCaseUrl;
                    }

                    @NotNull
                    @Override
                    public String toEncodedAbsoluteUrl(@NotNull final String baseUrl) {
                        // The absolute form ignores baseUrl and returns the URL exactly as given.
                        return url;
                    }

                };
            }
        }
    }

    /**
     * This is intended to use for relative urls that are already encoded and start with /cydevia/.
     */
    @Nullable
    public static HtmlLink fromEncodedRelativeUrl(@Nullable final String url) {
        if (StringUtils.isEmptyTrimmed(url)) {
            return null;
        } else {
            // This check is case-sensitive and throws IllegalArgumentException for any other
            // prefix.
            if (!url.startsWith("/cydevia/")) {
                throw new IllegalArgumentException("url does not start with /cydevia/");
            }
            return new EncodedRelativeHtmlLink(url);
        }
    }

    /**
     * This is intended to use for absolute urls that are already encoded.
     */
    @Nullable
    public static HtmlLink fromEncodedAbsoluteUrl(@Nullable final String url) {
        // Both forms below return the URL untouched and ignore baseUrl.
        if (url != null && !StringUtils.isEmptyTrimmed(url)) {
            return new HtmlLink() {

                @NotNull
                @Override
                public String toEncodedRelativeUrl(@NotNull final String baseUrl) {
                    return url;
                }

                @NotNull
                @Override
                public String toEncodedAbsoluteUrl(@NotNull final String baseUrl) {
                    return url;
                }

            };
        } else {
            return null;
        }
    }

}
