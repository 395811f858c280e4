/*
 * Links to a wiki space's landing page. create takes the parent's URL and appends wiki, then the
 * space path when DocumentLinkBuilderImpl.isNonDefaultWikiSpace accepts it, then Home or _index.
 * index() returns a new builder with the same space and parent that targets _index.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.api.utils.links.SpaceLinkBuilder;
import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpaceLinkBuilderImpl extends AbstractLinkBuilder implements SpaceLinkBuilder {

	@Nullable
	private final String spacePath;

	private final LinkBuilderParent parent;

	private final boolean indexPage;

	private SpaceLinkBuilderImpl() {
		this.spacePath = null;
		this.parent = null;
		this.indexPage = false;
	}

	/**
	 * Fields are set before the null check on parent, which throws NullPointerException; a null
	 * spacePath is allowed and simply adds no space part.
	 */
	public SpaceLinkBuilderImpl(@Nullable final String spacePath, boolean indexPage, @NotNull final LinkBuilderParent parent) {
		this.spacePath = spacePath;
		this.parent = parent;
		this.indexPage = indexPage;
		if (parent == null) {
			throw new NullPointerException("parent is null");
		}
	}

	@Override
	@NotNull
	public EasyLinkBuilder create(@NotNull final LinkKind kind, final boolean outsideOfBaseline) {
		final EasyLinkBuilder url = parent.create(kind, outsideOfBaseline);
		final EasyURLPart anchor = url.anchor();
		anchor.addPathPart("wiki");
		if (DocumentLinkBuilderImpl.isNonDefaultWikiSpace(spacePath)) {
			anchor.addPathPart(spacePath);
		}
		if (indexPage) {
			anchor.addPathPart("_index");
		}
		else {
			anchor.addPathPart("Home");
		}
		return url;
	}

	@Override
	@NotNull
	public SpaceLinkBuilder index() {
		return new SpaceLinkBuilderImpl(spacePath, true, parent);
	}
}
