/*
 * Declares a fluent builder for the content between tags: text, formatted text, script, raw HTML
 * and non-breaking spaces each return the same builder type for chaining.
 */
package com.cydevia.alm.shared.api.utils.html;

import com.cydevia.alm.shared.api.SharedContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HtmlContentBuilder extends HasHtmlBuilderTarget {
    @NotNull
    HtmlTagSelector<HtmlTagBuilder> tag();
    
    @NotNull
    HtmlContentBuilder text(@Nullable String text);

    @NotNull
    HtmlContentBuilder textWithFormatting(@Nullable String text);
    
    @NotNull
    HtmlContentBuilder javaScript(@Nullable String js);
    
    @NotNull
    HtmlContentBuilder html(@Nullable String html);

    @NotNull
    HtmlContentBuilder nbsp();
    
    @NotNull
    HtmlDecoratedLabelBuilder decoratedLabel();
    
    @NotNull
    SharedContext context();
        
    @NotNull
    HtmlFragmentBuilder createNewFragmentBuilder();
}
