/*
 * Base for link builders that implement create(kind, outsideOfBaseline) and get three encoded
 * forms from it: absolute, relative and anchor. Each form comes from a fresh create call with
 * outsideOfBaseline false. toString shows the current render target's encoding when one is set,
 * and otherwise a labelled absolute URL.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.internal.RendererBase;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract parent of any link builder.
 */
public abstract class AbstractLinkBuilder implements PortalLink, LinkBuilderParent {

    /**
     * Gives the fallback text: the prefix plus the encoded absolute URL.
     */
    private class Helper {

        @NotNull
        protected String toStringImpl() {
            return new StringBuilder("Portal Link: ") //$NON-NLS-1$
                    .append(toEncodedAbsoluteUrl()).toString();
        }

    }

    private class HtmlBuilderHelper extends Helper {

        @Override
        @NotNull
        @GwtIncompatible
        protected String toStringImpl() {
            HtmlBuilderTarget target = RendererBase.getTarget();
            // When a render target is set, it encodes this outer link; otherwise the plain
            // absolute-URL text from Helper is used.
            if (target != null) {
                return ObjectUtils.notNull(target.toEncodedUrl(AbstractLinkBuilder.this));
            }
            return super.toStringImpl();
        }

    }

    @Override
    @NotNull
    public String toString() {
        return new HtmlBuilderHelper().toStringImpl();
    }

    @Override
    @NotNull
    public final String toEncodedAbsoluteUrl() {
        // Final, like the relative and anchor forms, so subclasses change the output only through
        // create.
        return create(LinkKind.Absolute, false).toEncodedURL();
    }

    @Override
    @NotNull
    public String toEncodedAbsoluteUrlWithRedirect() {

        // If the url contains the substring '/#/', it is replaced with '/redirect/'.

        return toEncodedAbsoluteUrl().replaceFirst("/#/", "/redirect/"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    @NotNull
    public final String toEncodedRelativeUrl() {
        return create(LinkKind.Relative, false).toEncodedURL();
    }

    @Override
    @NotNull
    public final String toEncodedAnchor() {
        return create(LinkKind.Anchor, false).toEncodedURL();
    }

}
