/*
 * Picks how a link is rendered by making a new builder per call. Absolute starts from the
 * context's base URL, while Relative and Anchor ignore the context.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.UiContext;

import org.jetbrains.annotations.NotNull;

public enum LinkKind {

    Absolute {

        @Override
        @NotNull
        public EasyLinkBuilder createBuilder(UiContext uiContext) {
            return new AbsoluteLinkBuilder(uiContext);
        }

    },

    Relative {

        @Override
        @NotNull
        public EasyLinkBuilder createBuilder(UiContext uiContext) {
            return new RelativeLinkBuilder();
        }

    },

    Anchor {

        @Override
        @NotNull
        public EasyLinkBuilder createBuilder(UiContext uiContext) {
            return new AnchorLinkBuilder();
        }

    };

    /**
     * Implemented by each constant; uiContext is read only by Absolute.
     */
    @NotNull
    public abstract EasyLinkBuilder createBuilder(UiContext uiContext);

}
