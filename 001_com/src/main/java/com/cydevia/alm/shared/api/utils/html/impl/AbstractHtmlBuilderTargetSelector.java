/*
 * Turns each named output kind into a T. Every selector method asks the UI context for a fresh
 * builder selector, picks the kind of the same name, takes that builder's target and hands it to
 * target(...). The methods are final, so subclasses can vary only what target(...) makes of the
 * chosen target.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTargetSelector;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractHtmlBuilderTargetSelector<T> implements HtmlBuilderTargetSelector<T> {
    
   @NotNull
   protected final UiContext context;
   
   protected AbstractHtmlBuilderTargetSelector(@NotNull UiContext context) {
      this.context = context;
   }

   @NotNull
   @Override
   public final T gwt() {
      // A new builder is created on each call only to read its target; nothing is appended to it
      // here.
      return target(context.createHtmlBuilderFor().gwt().target());
   }

   @NotNull
   @Override
   public final T notifications() {
      return target(context.createHtmlBuilderFor().notifications().target());
   }

   @NotNull
   @Override
   public final T oldWiki() {
      return target(context.createHtmlBuilderFor().oldWiki().target());
   }

   @NotNull
   @Override
   public final T forFrame() {
      return target(context.createHtmlBuilderFor().forFrame().target());
   }

   @NotNull
   @Override
   public final T dleEditor() {
      return target(context.createHtmlBuilderFor().dleEditor().target());
   }

   @NotNull
   @Override
   public final T rpeView() {
      return target(context.createHtmlBuilderFor().rpeView().target());
   }

   @NotNull
   @Override
   public final T dleSave() {
      return target(context.createHtmlBuilderFor().dleSave().target());
   }

}
