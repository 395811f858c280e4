/*
 * Builds links into the administration area: the parent's link gains an administration path part,
 * then each stored path segment in order. language() and testRunWorkflow() return new builders
 * with fixed two-segment paths and leave this one unchanged.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.api.utils.links.AdministrationLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;

public final class AdministrationLinkBuilderImpl extends AbstractLinkBuilder implements AdministrationLinkBuilder {

    private final LinkBuilderParent root;
    private final String[] path;

    public AdministrationLinkBuilderImpl(@NotNull LinkBuilderParent root) {
        this.root = root;
        this.path = new String[0];
    }

    public AdministrationLinkBuilderImpl(@NotNull LinkBuilderParent root, String... path) {
        this.root = root;
        this.path = path;
    }

    @Override
    @NotNull
    public EasyLinkBuilder create(@NotNull LinkKind kind, boolean outsideOfBaseline) {
        // The kind and baseline flag pass through unchanged; this builder adds no query
        // parameters.
        EasyLinkBuilder eb = root.create(kind, outsideOfBaseline);
        EasyURLPart urlPart = eb.anchor();
        urlPart.addPathPart("administration"); //$NON-NLS-1$
        // With no segments only administration is added; language() gives
        // administration/portal/languages in the anchor part.
        for (String pathPart : this.path) {
            urlPart.addPathPart(pathPart);
        }
        return eb;
    }

    @Override
    @NotNull
    public PortalLink language() {
        return new AdministrationLinkBuilderImpl(root, "portal", "languages"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    @NotNull
    public PortalLink testRunWorkflow() {
        return new AdministrationLinkBuilderImpl(root, "testing", "workflow"); //$NON-NLS-1$ //$NON-NLS-2$
    }

}
