/*
 * Appends a "plans" path part to the anchor its parent builds and, when a query was given, a
 * "query" parameter. query(...) returns a new builder with the same parent and leaves this one
 * unchanged.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.api.utils.links.PlansLinkBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlansLinkBuilderImpl extends AbstractLinkBuilder implements PlansLinkBuilder {

	@NotNull
	private final LinkBuilderParent parent;

	@Nullable
	private final String query;

	public PlansLinkBuilderImpl(@NotNull final LinkBuilderParent parent) {
		this(parent, null);
	}

	public PlansLinkBuilderImpl(@NotNull final LinkBuilderParent parent, @Nullable final String query) {
		this.parent = parent;
		this.query = query;
	}

	@Override
	@NotNull
	public EasyLinkBuilder create(@NotNull final LinkKind kind, final boolean outsideOfBaseline) {
		final EasyLinkBuilder url = parent.create(kind, outsideOfBaseline);
		final EasyURLPart anchor = url.anchor();
		anchor.addPathPart("plans");
		// The parameter is added only when StringUtils.isEmptyTrimmed returns false for the query,
		// so a null query adds nothing.
		if (!StringUtils.isEmptyTrimmed(query)) {
			anchor.setQueryParam("query", query);
		}
		return url;
	}

	@Override
	@NotNull
	public PlansLinkBuilder query(@Nullable final String value) {
		return new PlansLinkBuilderImpl(parent, value);
	}

}
