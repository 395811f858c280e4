/*
 * Points a parent link at the execution tab. create keeps the parent's URL and path as they are
 * and only sets the anchor query parameter tab to execution, so every path part comes from the
 * parent.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;

public class TestRunExecutionLinkBuilderImpl extends AbstractLinkBuilder {

	@NotNull
	private final LinkBuilderParent parent;

	public TestRunExecutionLinkBuilderImpl(@NotNull final LinkBuilderParent parent) {
		this.parent = parent;
	}

	@Override
	@NotNull
	public EasyLinkBuilder create(@NotNull final LinkKind kind, final boolean outsideOfBaseline) {
		final EasyLinkBuilder builder = parent.create(kind, outsideOfBaseline);
		final EasyURLPart anchor = builder.anchor();
		anchor.setQueryParam("tab", "execution");
		return builder;
	}

}
