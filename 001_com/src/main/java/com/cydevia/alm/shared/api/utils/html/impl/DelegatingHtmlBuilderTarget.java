/*
 * Wraps another internal target and forwards every call to it unchanged. Each result is returned
 * as is, including null from the URL and render-target methods. The class and its methods are not
 * final, so a subclass can override single methods and keep the rest of the delegate's behaviour.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DelegatingHtmlBuilderTarget implements InternalHtmlBuilderTarget {

   /**
    * Receives every forwarded call; the constructor stores it without a null check.
    */
   @NotNull
   private final InternalHtmlBuilderTarget delegate;

   public DelegatingHtmlBuilderTarget(@NotNull InternalHtmlBuilderTarget delegate) {
      this.delegate = delegate;
   }

   /**
    * Both toEncodedUrl overloads forward directly, and Java picks the overload from the static
    * argument type, so a bare null literal needs a cast to PortalLink or HtmlLink.
    */
   @Override
   @Nullable
   public String toEncodedUrl(@Nullable PortalLink portalLink) {
      return delegate.toEncodedUrl(portalLink);
   }

   @Override
   @Nullable
   public String toEncodedUrl(@Nullable HtmlLink htmlLink) {
      return delegate.toEncodedUrl(htmlLink);
   }

   @NotNull
   @Override
   public String escapePlainText(@Nullable String plainText) {
      return delegate.escapePlainText(plainText);
   }

   @NotNull
   @Override
   public String escapePlainTextWithFormatting(@Nullable String plainTextWithFormatting) {
      return delegate.escapePlainTextWithFormatting(plainTextWithFormatting);
   }

   @NotNull
   @Override
   public String escapeJavaScript(@Nullable String javaScript) {
      return delegate.escapeJavaScript(javaScript);
   }

   @NotNull
   @Override
   public String escapeForAttribute(@Nullable String text) {
      return delegate.escapeForAttribute(text);
   }

   @NotNull
   @Override
   public FormattedStringBuilder createFormattedStringBuilder() {
      return delegate.createFormattedStringBuilder();
   }

   @Override
   public boolean shouldBeIndented(@NotNull String tagName) {
      return delegate.shouldBeIndented(tagName);
   }

   @Nullable
   @Override
   public RichTextRenderTarget richTextRenderTarget() {
      return delegate.richTextRenderTarget();
   }

   @Nullable
   @Override
   public String defaultHrefTarget() {
      return delegate.defaultHrefTarget();
   }

}
