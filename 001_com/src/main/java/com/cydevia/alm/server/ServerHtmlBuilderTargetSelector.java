/*
 * Builds the server-side HTML output targets, where each escape method delegates to
 * EscapeChars.forHTMLTag. Each selector method creates a new target bound to the context's base
 * URL and passes it to the abstract target() method, whose subclass turns it into a builder. The
 * targets differ in which flag each escape method passes and in extra overrides such as wiki
 * encoding, relative links and a trivial formatted string builder.
 */
package com.cydevia.alm.server;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTargetSelector;
import com.cydevia.alm.shared.api.utils.html.impl.FormattedStringBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.FormattedStringBuilderTrivialImpl;
import com.cydevia.alm.shared.api.utils.html.impl.SharedForFrameBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.SharedGwtBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.SharedNotificationBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.SharedOldWikiBuilderTarget;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.portal.shared.wiki.WikiText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class ServerHtmlBuilderTargetSelector<T> implements HtmlBuilderTargetSelector<T> {

  @NotNull
  private final UiContext context;

  ServerHtmlBuilderTargetSelector(@NotNull UiContext context) {
    // The context is read only for baseUrl(), which is called again for every target created.
    this.context = context;
  }

  // Shared for frame

  private static class SharedForFrameBuilderTargetImpl extends SharedForFrameBuilderTarget {
    private SharedForFrameBuilderTargetImpl(String baseUrl) {
      super(baseUrl);
    }

    @Override
    @NotNull
    public String escapePlainText(@Nullable String text) {
      return EscapeChars.forHTMLTag(text, true);
    }

    @Override
    @NotNull
    public String escapePlainTextWithFormatting(@Nullable String text) {
      return EscapeChars.forHTMLTag(text, false);
    }

    @Override
    @NotNull
    public String escapeForAttribute(@Nullable String text) {
      // Attribute escaping here uses the same flag as formatted text. The GWT target instead uses
      // the plain-text flag for attributes.
      return EscapeChars.forHTMLTag(text, false);
    }
  }

  // Shared GWT

  private static class SharedGwtBuilderTargetImpl extends SharedGwtBuilderTarget {
    private SharedGwtBuilderTargetImpl(String baseUrl) {
      super(baseUrl);
    }

    @Override
    @NotNull
    public String escapePlainText(@Nullable String text) {
      return EscapeChars.forHTMLTag(text, true);
    }

    @Override
    @NotNull
    public String escapePlainTextWithFormatting(@Nullable String text) {
      return EscapeChars.forHTMLTag(text, false);
    }

    @Override
    @NotNull
    public String escapeForAttribute(@Nullable String text) {
      // GWT attribute escaping passes the same flag as plain-text escaping.
      return EscapeChars.forHTMLTag(text, true);
    }
  }

  // Target selector

  @Override
  @NotNull
  public T notifications() {
    // The notification target uses the same escape flags as the frame target: true for plain text
    // and false for formatted text and attributes.
    return target(new SharedNotificationBuilderTarget(this.context.baseUrl()) {
      @Override
      @NotNull
      public String escapePlainText(@Nullable String text) {
        return EscapeChars.forHTMLTag(text, true);
      }

      @Override
      @NotNull
      public String escapePlainTextWithFormatting(@Nullable String text) {
        return EscapeChars.forHTMLTag(text, false);
      }

      @Override
      @NotNull
      public String escapeForAttribute(@Nullable String text) {
        return EscapeChars.forHTMLTag(text, false);
      }
    });
  }

  @Override
  @NotNull
  public T gwt() {
    return target(new SharedGwtBuilderTargetImpl(this.context.baseUrl()));
  }

  @Override
  @NotNull
  public T forFrame() {
    return target(new SharedForFrameBuilderTargetImpl(this.context.baseUrl()));
  }

  @Override
  @NotNull
  public T oldWiki() {
    return target(new SharedOldWikiBuilderTarget(this.context.baseUrl()) {
      @Override
      @NotNull
      public String escapePlainText(@Nullable String text) {
        // Text is HTML-escaped first and the result is then wiki-encoded. Swapping the two steps
        // would apply the HTML escaping to wiki-encoded output and change the result.
        return WikiText.encodeWithCharCode(EscapeChars.forHTMLTag(text, true));
      }

      @Override
      @NotNull
      public String escapePlainTextWithFormatting(@Nullable String text) {
        return WikiText.encodeWithCharCode(EscapeChars.forHTMLTag(text, false));
      }

      @Override
      @NotNull
      public String escapeForAttribute(@Nullable String text) {
        return WikiText.encodeWithCharCode(EscapeChars.forHTMLTag(text, false));
      }
    });
  }

  @Override
  @NotNull
  public T dleSave() {
    // Returns the same kind of target as gwt(), created fresh on each call.
    return gwt(); // Same
  }

  @Override
  @NotNull
  public T dleEditor() {
    // The editor target keeps GWT escaping. It swaps in a trivial formatted string builder,
    // relative link URLs and "_top" as the default link target.
    return target(new SharedGwtBuilderTargetImpl(this.context.baseUrl()) {
      @Override
      @NotNull
      public FormattedStringBuilder createFormattedStringBuilder() {
        return new FormattedStringBuilderTrivialImpl();
      }

      @Override
      @Nullable
      public final String toEncodedUrl(@Nullable PortalLink link) {
        // A null link stays null. Other links are written as encoded relative URLs, and the method
        // is final so no further subclass can change this.
        if (link == null) {
          return null;
        } else { // Need to relativize link
          return link.toEncodedRelativeUrl();
        }
      }

      @Override
      @Nullable
      public String defaultHrefTarget() {
        // "_top" makes links open in the topmost browsing context instead of an inner frame.
        return "_top";
      }

    });
  }

  @Override
  @NotNull
  public T rpeView() {
    // Same as gwt() except for the trivial formatted string builder. Link handling and the default
    // href target are inherited unchanged.
    return target(new SharedGwtBuilderTargetImpl(this.context.baseUrl()) {
      @Override
      @NotNull
      public FormattedStringBuilder createFormattedStringBuilder() {
        return new FormattedStringBuilderTrivialImpl();
      }
    });
  }

}
