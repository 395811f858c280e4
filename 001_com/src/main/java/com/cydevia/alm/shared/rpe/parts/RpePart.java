/*
 * Rich-text part type for rich pages that adds rendering into an HTML content builder, given a
 * rendering context and an index.
 */
package com.cydevia.alm.shared.rpe.parts;

import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;

public interface RpePart extends CommonRichTextPart {

   void render(@NotNull HtmlContentBuilder contentBuilder, @NotNull RichTextRenderingContext context, int index);

}
