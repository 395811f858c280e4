/*
 * Shared base for links to one object given by a non-blank id. The parent's link is extended with
 * a page-name path part, an id query parameter and, through setQueryParameters, any further
 * parameters. A non-blank revision makes the parent build outside the baseline. tab() wraps the
 * builder so that a tab parameter is added after all of this.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbstractObjectLinkBuilder extends AbstractLinkBuilder {

    protected final String id;
    protected final LinkBuilderParent parent;
    protected String revision;

    protected AbstractObjectLinkBuilder(@NotNull String id, @NotNull LinkBuilderParent root) {
        this(id, root, null);
    }

    protected AbstractObjectLinkBuilder(@NotNull String id, @NotNull LinkBuilderParent parent, @Nullable String revision) {
        this.id = id;
        this.parent = parent;
        this.revision = revision;
        // Checked after assignment; a whitespace-only id such as "  " is rejected just like null.
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("id is null or empty"); //$NON-NLS-1$
        }
        if (parent == null) {
            throw new NullPointerException("parent is null");
        }
    }

    @Override
    @NotNull
    public EasyLinkBuilder create(@NotNull LinkKind kind, boolean outsideOfBaseline) {
        boolean revisionSpecified = revision != null && !revision.trim().isEmpty();
        // A revision forces outsideOfBaseline to true even when the caller passed false.
        EasyLinkBuilder eb = parent.create(kind, revisionSpecified || outsideOfBaseline);
        EasyURLPart part = eb.anchor();
        part.addPathPart(getPageName());
        part.setQueryParam("id", id); //$NON-NLS-1$
        // Runs after the page and id are set; the default adds only the revision.
        setQueryParameters(part);
        return eb;
    }

    @NotNull
    protected abstract String getPageName();

    @NotNull
    protected final PortalLink tab(@NotNull final String tabName) {
        return new AbstractLinkBuilder() {

            @Override
            @NotNull
            public EasyLinkBuilder create(@NotNull LinkKind kind, boolean outsideOfBaseline) {
                // Calls the outer create virtually, so subclass additions such as a plan's
                // selection are kept before tab is set.
                EasyLinkBuilder eb = AbstractObjectLinkBuilder.this.create(kind, outsideOfBaseline);
                EasyURLPart part = eb.anchor();
                part.setQueryParam("tab", tabName); //$NON-NLS-1$
                return eb;
            }
        };
    }

    protected void setQueryParameters(@NotNull EasyURLPart part) {

        boolean revisionSpecified = revision != null && !revision.trim().isEmpty();

        if (revisionSpecified) {
            part.setQueryParam("revision", revision); //$NON-NLS-1$
        }

    }

}
