/*
 * Acts as the root of the link chain. Child builders created here get this instance as their
 * LinkBuilderParent and call its create first, so each URL starts from kind.createBuilder(context)
 * and gains any baseline prefix before the children append their own parts. The baseline revision
 * comes from an explicit baseline(...) call, or else from the UiContext. It is skipped when this
 * builder or the caller asks for a link outside the baseline. outsideOfBaseline() and
 * baseline(...) return new instances, and each throws IllegalStateException if the other setting
 * is already in place.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.links.PortalLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.ProjectGroupLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.ProjectLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.RepositoryLinkBuilder;
import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PortalLinkBuilderImpl implements PortalLinkBuilder, LinkBuilderParent {

	@NotNull
	private final UiContext context;

	/**
	 * Set only through outsideOfBaseline(); when true, this instance never adds the baseline
	 * prefix, whatever the caller passes.
	 */
	private final boolean outsideOfBaseline;

	@Nullable
	private String baselineRevision;

	public PortalLinkBuilderImpl(@NotNull final UiContext context) {
		this(context, false);
	}

	private PortalLinkBuilderImpl(@NotNull final UiContext context, final boolean outsideOfBaseline) {
		this.context = context;
		this.outsideOfBaseline = outsideOfBaseline;
	}

	@Override
	@NotNull
	public ProjectLinkBuilder project(@NotNull final String id) {
		return new ProjectLinkBuilderImpl(id, this);
	}

	@Override
	@NotNull
	public PortalLinkBuilder outsideOfBaseline() {
		if (baselineRevision != null) {
			throw new IllegalStateException("Outside of baseline in case of explicitely specified baseline revision: make no sense");
		}
		return new PortalLinkBuilderImpl(context, true);
	}

	@Override
	@NotNull
	public EasyLinkBuilder create(@NotNull final LinkKind kind, final boolean outsideOfBaseline) {
		final EasyLinkBuilder builder = kind.createBuilder(context);
		final EasyURLPart anchor = builder.anchor();
		// Either flag is enough to skip the prefix; with a baseline revision R, the anchor gains
		// baseline and R only when both flags are false.
		if (!this.outsideOfBaseline && !outsideOfBaseline) {
			final String baselineRevision = getBaselineRevision();
			if (baselineRevision != null) {
				anchor.addPathPart("baseline");
				anchor.addPathPart(baselineRevision);
			}
		}
		return builder;
	}

	@Nullable
	private String getBaselineRevision() {
		if (baselineRevision != null) {
			return baselineRevision;
		}
		return context.baselineRevision();
	}

	@Override
	@NotNull
	public PortalLinkBuilder baseline(@Nullable final String baselineRevision) {
		if (baselineRevision == null) {
			return this;
		}
		if (outsideOfBaseline) {
			throw new IllegalStateException("Outside of baseline in case of explicitely specified baseline revision: make no sense");
		}
		// The public constructor leaves outsideOfBaseline false, which the check above already
		// requires, and the explicit revision then takes precedence over the context's.
		final PortalLinkBuilderImpl result = new PortalLinkBuilderImpl(context);
		result.baselineRevision = baselineRevision;
		return result;
	}

	@Override
	@NotNull
	public ProjectGroupLinkBuilder projectGroup(@Nullable final String projectGroupPath) {
		return new ProjectGroupLinkBuilderImpl(projectGroupPath, this);
	}

	@Override
	@NotNull
	public RepositoryLinkBuilder repository() {
		return new RepositoryLinkBuilderImpl(this);
	}

}
