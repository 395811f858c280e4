/*
 * Declares the HTML builder API. append() returns a tag selector for opening a tag, appendFragment
 * and appendDecoratedLabel return dedicated builders, and appendHtml takes ready markup and
 * returns an HtmlBuilder for chaining. toString is redeclared @NotNull, and createNewBuilder gives
 * a separate builder.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HasHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HtmlBuilder extends HasHtmlBuilderTarget {

   @NotNull
   HtmlTagSelector<HtmlTagBuilder> append();

   @NotNull
   HtmlFragmentBuilder appendFragment();

   @NotNull
   HtmlBuilder appendHtml(@Nullable String html);

   @NotNull
   HtmlDecoratedLabelBuilder appendDecoratedLabel();

   @Override
   @NotNull
   String toString();
   
   @NotNull
   UiContext getContext();
   
   @NotNull 
   HtmlBuilder createNewBuilder();
}
