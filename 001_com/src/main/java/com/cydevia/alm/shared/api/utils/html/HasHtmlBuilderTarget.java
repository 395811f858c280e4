/*
 * Marks objects that expose an HtmlBuilderTarget; RichTextRenderTarget unwraps such objects to
 * reach the target.
 */
package com.cydevia.alm.shared.api.utils.html;

import org.jetbrains.annotations.NotNull;

public interface HasHtmlBuilderTarget {
    
    @NotNull
    HtmlBuilderTarget target();
}
