/*
 * Target for the GWT client: portal links become "#" anchors while HTML links are made relative to
 * the base URL. Script text is escaped for a script tag and no tag is indented at the target's
 * request.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.EscapingUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The gwt target for links generation.
 *
 */
public abstract class SharedGwtBuilderTarget extends HtmlBuilderTargetBase {

    @NotNull
    private final String baseUrl;

    public SharedGwtBuilderTarget(@NotNull String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    @Nullable
    public String toEncodedUrl(@Nullable PortalLink link) {
        // A portal link becomes "#" plus its encoded anchor; unlike the HtmlLink overload this
        // method is not final, so subclasses may change it.
        return link != null ? '#' + link.toEncodedAnchor() : null;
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
        // Always false; only INDENT_TAGS in the tag builder can trigger indentation.
        return false;
    }

}
