/*
 * Builds links to a document's tree tab. The parent's link gets tab=tree, then the status,
 * personal and query parameters in that order, each only when non-blank. Instances never change;
 * each fluent method returns a new builder that replaces one value and carries the other two.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.api.utils.links.DocumentTreeLinkBuilder;
import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DocumentTreeLinkBuilderImpl extends AbstractLinkBuilder implements DocumentTreeLinkBuilder {

    private final LinkBuilderParent root;
    private final String query;
    private final String resolution;
    private final String personal;

    public DocumentTreeLinkBuilderImpl(@NotNull LinkBuilderParent root) {
        this(root, null, null, null);
    }

    /**
     * Fields are set before the root check; a null root still fails construction with
     * NullPointerException.
     */
    private DocumentTreeLinkBuilderImpl(@NotNull LinkBuilderParent root, @Nullable String query, @Nullable String resolution, @Nullable String personal) {
        this.root = root;
        this.query = query;
        this.resolution = resolution;
        this.personal = personal;
        if (root == null) {
            throw new NullPointerException("parent is null");
        }
    }

    @Override
    @NotNull
    public EasyLinkBuilder create(@NotNull LinkKind kind, boolean outsideOfBaseline) {
        EasyLinkBuilder eb = this.root.create(kind, outsideOfBaseline);
        EasyURLPart part = eb.anchor();
        part.setQueryParam("tab", "tree"); //$NON-NLS-1$ //$NON-NLS-2$
        // Blank values are skipped, so query("x").query(" ") yields no query parameter.
        if (this.resolution != null && !this.resolution.trim().isEmpty()) {
            // The resolution id is written under the status parameter name.
            part.setQueryParam("status", this.resolution); //$NON-NLS-1$
        }
        if (this.personal != null && !this.personal.trim().isEmpty()) {
            // The value is non-null here, so appending an empty string leaves it unchanged, e.g.
            // 42 stays 42.
            part.setQueryParam("personal", personal + ""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (this.query != null && !this.query.trim().isEmpty()) {
            part.setQueryParam("query", this.query); //$NON-NLS-1$
        }
        return eb;
    }

    @Override
    @NotNull
    public DocumentTreeLinkBuilder resolution(@Nullable String resolutionId) {
        return new DocumentTreeLinkBuilderImpl(this.root, this.query, resolutionId, this.personal);
    }

    @Override
    @NotNull
    public DocumentTreeLinkBuilder query(@Nullable String query) {
        return new DocumentTreeLinkBuilderImpl(this.root, query, this.resolution, this.personal);
    }

    @Override
    @NotNull
    public DocumentTreeLinkBuilder personal(@Nullable String buildNumber) {
        // The build number is stored as the personal value.
        return new DocumentTreeLinkBuilderImpl(this.root, this.query, this.resolution, buildNumber);
    }

}
