/*
 * Target for HTML shown in a frame: portal links become relative URLs without the base URL, other
 * HTML links relative to the base URL. Tags are never indented by target request, and links
 * default to the "_top" window.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.EscapingUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SharedForFrameBuilderTarget extends HtmlBuilderTargetBase {

    @NotNull
    private final String baseUrl;

    public SharedForFrameBuilderTarget(@NotNull String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    @Nullable
    public final String toEncodedUrl(@Nullable PortalLink link) {
        // Portal links are resolved without this target's base URL; a null link yields null.
        return link != null ? link.toEncodedRelativeUrl() : null;
    }

    @Override
    @Nullable
    public final String toEncodedUrl(@Nullable HtmlLink link) {
        return link != null ? link.toEncodedRelativeUrl(this.baseUrl) : null;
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
        // Always false, so only the tag builder's own INDENT_TAGS list causes indentation.
        return false;
    }

    @Override
    @Nullable
    public String defaultHrefTarget() {
        // Default target window for links: the top-level window.
        return "_top";
    }

}
