/*
 * Provides repository-level links that are not scoped to a project. create adds nothing of its own
 * and defers to the parent, so links continue straight after the parent's prefix. Wiki,
 * revision-view and user links are built by anonymous AbstractLinkBuilder subclasses that call
 * this class's create and then append their parts. The other factories pass this instance as
 * parent to the named builder classes.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.api.utils.links.AdministrationLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.api.utils.links.RepositoryLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.RichPageLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.SpaceLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.WikiPageLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.WorkItemsLinkBuilder;
import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RepositoryLinkBuilderImpl extends AbstractLinkBuilder implements RepositoryLinkBuilder {

	private final LinkBuilderParent parent;

	public RepositoryLinkBuilderImpl(@NotNull final LinkBuilderParent parent) {
		this.parent = parent;
	}

	@Override
	public @NotNull EasyLinkBuilder create(@NotNull LinkKind kind, boolean outsideOfBaseline) {
		return parent.create(kind, outsideOfBaseline);
	}

	@Override
	public @NotNull WorkItemsLinkBuilder workItems() {
		return new WorkItemsLinkBuilderImpl(this);
	}

	@Override
	public @NotNull PortalLink wiki(@Nullable final String space, @NotNull final String name) {
		return new AbstractLinkBuilder() {
			@Override
			@NotNull
			public EasyLinkBuilder create(@NotNull final LinkKind kind, final boolean outsideOfBaseline) {
				// RepositoryLinkBuilderImpl.this.create is needed so the anonymous builder reaches
				// the repository's parent rather than recursing into its own create.
				final EasyLinkBuilder url = RepositoryLinkBuilderImpl.this.create(kind, outsideOfBaseline);
				final EasyURLPart anchor = url.anchor();
				anchor.addPathPart("wiki");
				// The space part is written only when
				// DocumentLinkBuilderImpl.isNonDefaultWikiSpace accepts it; otherwise the anchor
				// has just wiki and the name.
				if (DocumentLinkBuilderImpl.isNonDefaultWikiSpace(space)) {
					anchor.addPathPart(space);
				}
				anchor.addPathPart(name);
				return url;
			}
		};
	}

	@Override
	@NotNull
	public RichPageLinkBuilder richPage(@Nullable final String spacePath, @NotNull final String name) {
		return new RichPageLinkBuilderImpl(spacePath, name, this);
	}

	@Override
	@NotNull
	public SpaceLinkBuilder space(@Nullable final String spacePath) {
		return new SpaceLinkBuilderImpl(spacePath, false, this);
	}

	@Override
	@NotNull
	public WikiPageLinkBuilder wikiPage(@Nullable final String spacePath, @NotNull final String name) {
		return new WikiPageLinkBuilderImpl(spacePath, name, this);
	}

	@Override
	public @NotNull PortalLink revisionView(@NotNull final String revision) {
		return new AbstractLinkBuilder() {
			@Override
			@NotNull
			public EasyLinkBuilder create(@NotNull final LinkKind kind, final boolean outsideOfBaseline) {
				final EasyLinkBuilder url = RepositoryLinkBuilderImpl.this.create(kind, outsideOfBaseline);
				final EasyURLPart anchor = url.anchor();
				// For revision "42" the anchor gains the parts repository and browser, with rev=42
				// and tab=revisionDetails as query parameters.
				anchor.addPathPart("repository");
				anchor.addPathPart("browser");
				anchor.setQueryParam("rev", revision);
				anchor.setQueryParam("tab", "revisionDetails");
				return url;
			}
		};
	}

	@Override
	@NotNull
	public AdministrationLinkBuilder administration() {
		return new AdministrationLinkBuilderImpl(this);
	}

	@Override
	@NotNull
	public PortalLink user(@NotNull final String id) {
		return new AbstractLinkBuilder() {
			@Override
			@NotNull
			public EasyLinkBuilder create(@NotNull final LinkKind kind, final boolean outsideOfBaseline) {
				final EasyLinkBuilder url = RepositoryLinkBuilderImpl.this.create(kind, outsideOfBaseline);
				final EasyURLPart anchor = url.anchor();
				// The user id goes into a query parameter rather than the path: for id "u1" the
				// anchor gains the part user and the parameter id=u1.
				anchor.addPathPart("user");
				anchor.setQueryParam("id", id);
				return url;
			}
		};
	}

}
