/*
 * Creates fresh builders: a full HtmlBuilder through the deprecated method, or a fragment builder.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;

import org.jetbrains.annotations.NotNull;

public interface HtmlBuilderFactory {

   @Deprecated
   @NotNull
   HtmlBuilder createNewBuilder();

   @NotNull 
   HtmlFragmentBuilder createNewFragmentBuilder();

}
