/*
 * Accepts finished markup through appendHTML and narrows the inherited target() to a non-null
 * InternalHtmlBuilderTarget, alongside the UI context.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HasHtmlBuilderTarget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HtmlBuilderConsumer extends HasHtmlBuilderTarget {
   @Override
   @NotNull
   InternalHtmlBuilderTarget target();
   
   void appendHTML(@Nullable String html);
   
   @NotNull
   UiContext getContext();
   
}
