/*
 * Base for internal targets that keeps an optional rich-text render target, set after construction
 * and returned by the final getter. defaultHrefTarget returns null unless overridden, so links
 * built against such a target get no default target attribute from HtmlAttributesBuilderImpl.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;

import org.jetbrains.annotations.Nullable;

public abstract class HtmlBuilderTargetBase implements InternalHtmlBuilderTarget {

   @Nullable
   private RichTextRenderTarget richTextRenderTarget;

   public void setRichTextRenderTarget(@Nullable RichTextRenderTarget richTextRenderTarget) {
      this.richTextRenderTarget = richTextRenderTarget;
   }

   @Nullable
   @Override
   public final RichTextRenderTarget richTextRenderTarget() {
      return richTextRenderTarget;
   }

   @Nullable
   @Override
   public String defaultHrefTarget() {
      return null;
   }

}
