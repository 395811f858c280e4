/*
 * Server-side HTML builder target that escapes text, attributes and script code through the core
 * and shared escaping helpers. It turns off indentation for every tag and supports no link
 * encoding.
 */
package com.cydevia.alm.server.html;

import com.cydevia.alm.shared.api.utils.html.impl.FormattedStringBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.FormattedStringBuilderTrivialImpl;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilderTargetBase;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.EscapingUtils;
import com.cydevia.core.util.EscapeChars;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerHtmlBuilderTargetImpl extends HtmlBuilderTargetBase {

    @Override
    @Nullable
    public String toEncodedUrl(@Nullable PortalLink link) {
        // Neither toEncodedUrl overload is supported here; both throw for any argument, including
        // null.
        throw new UnsupportedOperationException();
    }

    @Override
    @Nullable
    public String toEncodedUrl(@Nullable HtmlLink link) {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public String escapePlainText(@Nullable String text) {
        // Plain text and attribute values go through the same call with the second argument true.
        return EscapeChars.forHTMLTag(text, true);
    }

    @Override
    @NotNull
    public String escapePlainTextWithFormatting(@Nullable String text) {
        // Uses the same escaper as plain text; the second argument false is the only difference
        // between the two methods.
        return EscapeChars.forHTMLTag(text, false);
    }

    @Override
    @NotNull
    public String escapeForAttribute(@Nullable String text) {
        return EscapeChars.forHTMLTag(text, true);
    }

    @Override
    @NotNull
    public String escapeJavaScript(@Nullable String text) {
        // Script code uses a separate helper instead of the HTML tag escaper used for text and
        // attributes.
        return EscapingUtils.escapeCodeInScriptTag(text);
    }

    @Override
    @NotNull
    public FormattedStringBuilder createFormattedStringBuilder() {
        return new FormattedStringBuilderTrivialImpl();
    }

    @Override
    public boolean shouldBeIndented(@NotNull String tagName) {
        // Returns false for every tag name, so no tag gets indentation from this target.
        return false;
    }
}
