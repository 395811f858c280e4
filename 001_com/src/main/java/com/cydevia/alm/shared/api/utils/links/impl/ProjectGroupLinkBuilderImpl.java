/*
 * Adds a project-group part to the anchor its parent builds and offers a work-items builder nested
 * below it. The group path is normalized once in the constructor, and create appends it as a
 * single "group..." path part.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.api.utils.links.ProjectGroupLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.WorkItemsLinkBuilder;
import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProjectGroupLinkBuilderImpl extends AbstractLinkBuilder implements ProjectGroupLinkBuilder {

	private final String projectGroupPath;
	private final LinkBuilderParent parent;

	public ProjectGroupLinkBuilderImpl(@Nullable String projectGroupPath, @NotNull LinkBuilderParent parent) {
		this.projectGroupPath = processPath(projectGroupPath);
		this.parent = parent;
	}

	/**
	 * Drops empty segments and keeps a leading slash: "/a/b" splits into "", "a", "b" and yields
	 * "/a//b", and "a/b" yields "a//b". Null or all-blank input returns null.
	 */
	@Nullable
	private String processPath(@Nullable String projectGroupPath) {
		String path = null;

		if (projectGroupPath != null) {
			String[] groups = projectGroupPath.split("/");

			if (projectGroupPath.startsWith("/")) {
				path = "/";
			}
			for (int i = 0; i < groups.length; i++) {
				if (groups[i] != null && !groups[i].trim().equals("")) {
					if (path != null && !path.endsWith("/")) {
						path += "//";
					}
					path = path == null ? groups[i] : path + groups[i];
				}
			}
		}
		return path;
	}

	@Override
	@NotNull
	public EasyLinkBuilder create(@NotNull LinkKind kind, boolean outsideOfBaseline) {
		EasyLinkBuilder builder = parent.create(kind, outsideOfBaseline);
		EasyURLPart anchor = builder.anchor();
		// Null or blank paths add nothing; otherwise "/a//b" becomes the single part "group/a//b",
		// with a slash inserted only when the path lacks a leading one.
		if (projectGroupPath != null && !"".equals(projectGroupPath.trim())) {
			anchor.addPathPart("group" + (projectGroupPath.startsWith("/") ? "" : "/") + projectGroupPath);
		}
		return builder;
	}

	@Override
	@NotNull
	public WorkItemsLinkBuilder workItems() {
		return new WorkItemsLinkBuilderImpl(this);
	}
}
