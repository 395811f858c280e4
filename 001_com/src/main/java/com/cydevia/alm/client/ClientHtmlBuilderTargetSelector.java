/*
 * Supplies the HTML builder targets that shared rendering code writes into, each built on the
 * context's base URL and handed to the abstract target method so a subclass decides what to wrap
 * it in. Every variant escapes text through HTMLBuilder's escape2 family; the old-wiki target
 * additionally re-encodes the escaped text with WikiText character codes. dleSave reuses the plain
 * GWT target, while dleEditor and rpeView extend it with a trivial formatted string builder, and
 * dleEditor also changes link handling.
 */
package com.cydevia.alm.client;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTargetSelector;
import com.cydevia.alm.shared.api.utils.html.impl.FormattedStringBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.FormattedStringBuilderTrivialImpl;
import com.cydevia.alm.shared.api.utils.html.impl.SharedForFrameBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.SharedGwtBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.SharedNotificationBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.SharedOldWikiBuilderTarget;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.portal.shared.wiki.WikiText;
import com.cydevia.reina.web.js.html.HTMLBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T is whatever the subclass's target method produces from a builder target.
 */
abstract class ClientHtmlBuilderTargetSelector<T> implements HtmlBuilderTargetSelector<T> {
    private final @NotNull UiContext context;

    ClientHtmlBuilderTargetSelector(@NotNull UiContext context) {
        this.context = context;
    }

    @Override
    public @NotNull
    T notifications() {
        // Each call builds a new anonymous target, so no target object is shared between callers.
        return target(new SharedNotificationBuilderTarget(context.baseUrl()) {
            @Override
            public @NotNull
            String escapePlainText(@Nullable String value) {
                return HTMLBuilder.escape2(value);
            }

            @Override
            public @NotNull
            String escapePlainTextWithFormatting(@Nullable String value) {
                return HTMLBuilder.escapeWithFormatting2(value);
            }

            @Override
            public @NotNull
            String escapeForAttribute(@Nullable String value) {
                return HTMLBuilder.escapeForAttribute2(value);
            }
        });
    }

    /**
     * A named class so that dleEditor and rpeView can subclass it; its escaping matches the
     * notifications target.
     */
    private static class SharedGwtBuilderTargetImpl extends SharedGwtBuilderTarget {
        private SharedGwtBuilderTargetImpl(String baseUrl) {
            super(baseUrl);
        }

        @Override
        public @NotNull
        String escapePlainText(@Nullable String value) {
            return HTMLBuilder.escape2(value);
        }

        @Override
        public @NotNull
        String escapePlainTextWithFormatting(@Nullable String value) {
            return HTMLBuilder.escapeWithFormatting2(value);
        }

        @Override
        public @NotNull
        String escapeForAttribute(@Nullable String value) {
            return HTMLBuilder.escapeForAttribute2(value);
        }
    }

    @Override
    public @NotNull
    T gwt() {
        return target(new SharedGwtBuilderTargetImpl(context.baseUrl()));
    }

    /**
     * The same escaping as the GWT target, on the for-frame base class.
     */
    private final class SharedForFrameBuilderTargetImpl extends SharedForFrameBuilderTarget {
        private SharedForFrameBuilderTargetImpl(String baseUrl) {
            super(baseUrl);
        }

        @Override
        public @NotNull
        String escapePlainText(@Nullable String value) {
            return HTMLBuilder.escape2(value);
        }

        @Override
        public @NotNull
        String escapePlainTextWithFormatting(@Nullable String value) {
            return HTMLBuilder.escapeWithFormatting2(value);
        }

        @Override
        public @NotNull
        String escapeForAttribute(@Nullable String value) {
            return HTMLBuilder.escapeForAttribute2(value);
        }
    }

    @Override
    public @NotNull
    T forFrame() {
        return target(new SharedForFrameBuilderTargetImpl(context.baseUrl()));
    }

    @Override
    public @NotNull
    T oldWiki() {
        return target(new SharedOldWikiBuilderTarget(context.baseUrl()) {
            @Override
            public @NotNull
            String escapePlainText(@Nullable String value) {
                // Order matters here and in the two methods below: escaping runs first and its
                // output is what gets wiki-encoded.
                return WikiText.encodeWithCharCode(HTMLBuilder.escape2(value));
            }

            @Override
            public @NotNull
            String escapePlainTextWithFormatting(@Nullable String value) {
                return WikiText.encodeWithCharCode(HTMLBuilder.escapeWithFormatting2(value));
            }

            @Override
            public @NotNull
            String escapeForAttribute(@Nullable String value) {
                return WikiText.encodeWithCharCode(HTMLBuilder.escapeForAttribute2(value));
            }
        });
    }

    @Override
    public @NotNull
    T dleSave() {
        // Saving uses exactly the same target as GWT rendering, with no overrides.
        return gwt();
    }

    @Override
    public @NotNull
    T dleEditor() {
        return target(new SharedGwtBuilderTargetImpl(context.baseUrl()) {
            @Override
            public @NotNull
            FormattedStringBuilder createFormattedStringBuilder() {
                // Replaces the inherited formatted string builder with the trivial implementation.
                return new FormattedStringBuilderTrivialImpl();
            }

            @Override
            public final @Nullable
            String toEncodedUrl(@Nullable PortalLink link) {
                // Links become relative URLs without the base URL, and a null link stays null;
                // final so no further subclass can change this.
                return (link != null) ? link.toEncodedRelativeUrl() : null;
            }

            @Override
            public @Nullable
            String defaultHrefTarget() {
                // Links produced by this target open in the top-level window by default.
                return "_top";
            }
        });
    }

    @Override
    public @NotNull
    T rpeView() {
        return target(new SharedGwtBuilderTargetImpl(context.baseUrl()) {
            @Override
            public @NotNull
            FormattedStringBuilder createFormattedStringBuilder() {
                // Only the string builder differs from the plain GWT target; URL encoding and the
                // href target are inherited.
                return new FormattedStringBuilderTrivialImpl();
            }
        });
    }
}
