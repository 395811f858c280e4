/*
 * Declares the services an HTML builder uses: encoding either link type into a URL, escaping text
 * for plain content, formatted content, JavaScript and attribute values, plus an optional rich
 * text render target and default href target.
 */
package com.cydevia.alm.shared.api.utils.html;

import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HtmlBuilderTarget {
    
    @Nullable
    String toEncodedUrl(@Nullable PortalLink portalLink);
    
    @Nullable
    String toEncodedUrl(@Nullable HtmlLink htmlLink);
    
    @NotNull
    String escapePlainText(@Nullable String text);
    
    @NotNull
    String escapePlainTextWithFormatting(@Nullable String text);
    
    @NotNull
    String escapeJavaScript(@Nullable String text);
    
    @NotNull
    String escapeForAttribute(@Nullable String text);
    
    @Nullable
    RichTextRenderTarget richTextRenderTarget();
    
    @Nullable
    String defaultHrefTarget();
}
