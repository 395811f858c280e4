/*
 * Target for old wiki pages: links are relative, like the frame target, but the encoded URL then
 * has wiki markup characters percent-encoded. Script text is escaped for a script tag and then
 * wiki-encoded. Links default to the "_top" window and no tag is indented at the target's request.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.EscapingUtils;
import com.cydevia.portal.shared.wiki.WikiText;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Old wiki page target. Uses relative links.
 *
 */
public abstract class SharedOldWikiBuilderTarget extends HtmlBuilderTargetBase {

    @NotNull
    private final String baseUrl;

    public SharedOldWikiBuilderTarget(@NotNull String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    @Nullable
    public final String toEncodedUrl(@Nullable PortalLink linkBase) {
        // The relative URL is built first and escaped afterwards, so characters from the link's
        // own encoding are also covered.
        return linkBase != null ? this.escape(linkBase.toEncodedRelativeUrl()) : null;
    }

    @Override
    @Nullable
    public final String toEncodedUrl(@Nullable HtmlLink linkBase) {
        return linkBase != null ? this.escape(linkBase.toEncodedRelativeUrl(this.baseUrl)) : null;
    }

    /**
     * Replaces eight characters with percent codes, for example "a-b_c" becomes "a%2Db%5Fc". No
     * replacement text contains any of the eight characters, so the order of the steps does not
     * change the result. "%" itself is left as it is.
     */
    @NotNull
    private String escape(@NotNull String result) {
        // percent-encode characters used by wiki markup
        result = JSSharedUtil.replaceAllSimple(result, "[", "%5B");
        result = JSSharedUtil.replaceAllSimple(result, "]", "%5D");
        result = JSSharedUtil.replaceAllSimple(result, "{", "%7B");
        result = JSSharedUtil.replaceAllSimple(result, "}", "%7D");
        result = JSSharedUtil.replaceAllSimple(result, "*", "%2A");
        result = JSSharedUtil.replaceAllSimple(result, "_", "%5F");
        result = JSSharedUtil.replaceAllSimple(result, "~", "%7E");
        result = JSSharedUtil.replaceAllSimple(result, "-", "%2D");
        return result;
    }

    @Override
    @NotNull
    public FormattedStringBuilder createFormattedStringBuilder() {
        return new FormattedStringBuilderImpl();
    }

    @Override
    @NotNull
    public String escapeJavaScript(@Nullable String text) {
        // Script-tag escaping runs first, and the result is then wiki-encoded, so both escapings
        // apply to the final text.
        String escapeCodeInScriptTag = EscapingUtils.escapeCodeInScriptTag(text);
        return WikiText.encode(escapeCodeInScriptTag);
    }

    @Override
    public boolean shouldBeIndented(@NotNull final String tagName) {
        return false;
    }

    @Override
    @Nullable
    public String defaultHrefTarget() {
        // Default target window for links: the top-level window.
        return "_top";
    }

}
