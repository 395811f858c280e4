/*
 * Represents one project in the link chain: create asks the parent for its URL and appends project
 * and the id, plus home for the variant made by home(). Each factory method passes this instance
 * as parent to a new child builder. Every child link therefore begins with the parent's prefix and
 * the project parts before adding its own. The id and parent are checked at construction. Builders
 * keep their state after creation, except for the toHome flag that home() sets on its own fresh
 * instance.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.api.utils.links.AdministrationLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.DocumentLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.PlanLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.PlansLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.api.utils.links.ProjectLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.RichPageLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.SpaceLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.TestRunLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.TestRunsLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.WikiPageLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.WorkItemLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.WorkItemsLinkBuilder;
import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProjectLinkBuilderImpl extends AbstractLinkBuilder implements ProjectLinkBuilder {

	private final String id;

	private final LinkBuilderParent parent;

	/**
	 * False except on the instance returned by home(), where it adds a trailing home part to the
	 * project path.
	 */
	private boolean toHome;

	public ProjectLinkBuilderImpl(@NotNull final String id, @NotNull final LinkBuilderParent parent) {
		this.id = id;
		this.parent = parent;
		// Fields are assigned before the checks, but a failed check throws, so no invalid instance
		// is returned: a blank id gives IllegalArgumentException and a null parent gives
		// NullPointerException.
		if (id == null || id.trim().isEmpty()) {
			throw new IllegalArgumentException("id is null or empty");
		}
		if (parent == null) {
			throw new NullPointerException("parent is null");
		}
	}

	@Override
	@NotNull
	public EasyLinkBuilder create(@NotNull final LinkKind kind, final boolean outsideOfBaseline) {
		final EasyLinkBuilder builder = parent.create(kind, outsideOfBaseline);
		final EasyURLPart anchor = builder.anchor();
		anchor.addPathPart("project");
		// For id "P" the anchor gains the parts project and P, after whatever the parent added,
		// such as baseline parts.
		anchor.addPathPart(id);
		if (toHome) {
			anchor.addPathPart("home");
		}
		return builder;
	}

	@Override
	@NotNull
	public WorkItemLinkBuilder workItem(@NotNull final String id) {
		// The parameter id shadows the project id field; the child receives the work item id and
		// this builder as its parent.
		return new WorkItemLinkBuilderImpl(id, this);
	}

	@Override
	@NotNull
	public WorkItemsLinkBuilder workItems() {
		return new WorkItemsLinkBuilderImpl(this);
	}

	@Override
	@NotNull
	public DocumentLinkBuilder document(@Nullable final String space, @NotNull final String name) {
		return new DocumentLinkBuilderImpl(space, name, this);
	}

	@Override
	@NotNull
	public TestRunLinkBuilder testRun(@NotNull String id) {
		return new TestRunLinkBuilderImpl(id, this);
	}

	@Override
	@NotNull
	public TestRunsLinkBuilder testRuns() {
		return new TestRunsLinkBuilderImpl(this);
	}

	@Override
	@NotNull
	public AdministrationLinkBuilder administration() {
		return new AdministrationLinkBuilderImpl(this);
	}

	@Override
	@NotNull
	public RichPageLinkBuilder richPage(@Nullable final String spacePath, @NotNull final String name) {
		return new RichPageLinkBuilderImpl(spacePath, name, this);
	}

	@Override
	@NotNull
	public SpaceLinkBuilder space(@Nullable final String spacePath) {
		// The false argument selects the space's Home page rather than its index; calling index()
		// on the result switches to _index.
		return new SpaceLinkBuilderImpl(spacePath, false, this);
	}

	@Override
	@NotNull
	public WikiPageLinkBuilder wikiPage(@Nullable final String spacePath, @NotNull final String name) {
		return new WikiPageLinkBuilderImpl(spacePath, name, this);
	}

	@Override
	@NotNull
	public PlanLinkBuilder plan(@NotNull String id) {
		return new PlanLinkBuilderImpl(id, this);
	}

	@Override
	@NotNull
	public PlansLinkBuilder plans() {
		return new PlansLinkBuilderImpl(this);
	}

	@Override
	@NotNull
	public PortalLink build(@NotNull final String id) {
		return new BuildLinkBuilderImpl(id, this);
	}

	@Override
	@NotNull
	public PortalLink home() {
		// Like the other factories, home() returns a separate builder, so this instance and its
		// child builders keep their paths without "/home".
		final ProjectLinkBuilderImpl home = new ProjectLinkBuilderImpl(id, parent);
		home.toHome = true;
		return home;
	}

}
