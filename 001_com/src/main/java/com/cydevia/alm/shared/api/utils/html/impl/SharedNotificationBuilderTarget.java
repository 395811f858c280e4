/*
 * Target that renders every link as an absolute URL: portal links on their own, HTML links against
 * the base URL. Script text is escaped for a script tag, and indentation is never requested by the
 * target.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.EscapingUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Target that produces absolute urls.
 *
 */
public abstract class SharedNotificationBuilderTarget extends HtmlBuilderTargetBase {

    @NotNull
    private String baseUrl;

    public SharedNotificationBuilderTarget(@NotNull String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    @Nullable
    public final String toEncodedUrl(@Nullable PortalLink link) {
        // Portal links need no base URL for the absolute form; null stays null.
        return link != null ? link.toEncodedAbsoluteUrl() : null;
    }

    @Override
    @Nullable
    public final String toEncodedUrl(@Nullable HtmlLink link) {
        // The base URL given at construction is used to make HTML links absolute.
        return link != null ? link.toEncodedAbsoluteUrl(this.baseUrl) : null;
    }

    @Override
    @NotNull
    public FormattedStringBuilder createFormattedStringBuilder() {
        return new FormattedStringBuilderImpl();
    }

    @Override
    @NotNull
    public String escapeJavaScript(@Nullable String text) {
        return EscapingUtils.escapeCodeInScriptTag(text);
    }

    @Override
    public boolean shouldBeIndented(@NotNull final String tagName) {
        // Always false, so indentation comes only from INDENT_TAGS.
        return false;
    }

}
