/*
 * Renders a scope value as HTML into a parent builder. The global scope becomes a labeled
 * repository entry, and a resolvable project renders itself. Any other scope is treated as a
 * project group, looked up through the platform project service under the root project group. That
 * server-only lookup runs in a GwtIncompatibleHelper. A path that resolves to neither a project
 * nor a group is shown as not accessible, with its raw path.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.internal.RendererBase;
import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.internal.server.navigation.ProjectTreeProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScopeParameterRenderer {
	@NotNull
	private RichPageWidgetRenderingContext context;
	@NotNull
	private HtmlContentBuilder parentBuilder;
	@NotNull
	private Scope scope;

	public ScopeParameterRenderer(
			@NotNull RichPageWidgetRenderingContext context, @NotNull HtmlContentBuilder parentBuilder, @NotNull Scope scope) {
		this.context = context;
		this.parentBuilder = parentBuilder;
		this.scope = scope;
	}

	public void renderValue() {
		if (scope.isGlobal()) {
			internalRenderGroup(parentBuilder, context.localization().getString("definition.defaultRepository"), false);
			return;
		}
		//the scope may denote a group rather than a project,
		//so at first try to find project by scope.path()
		Project project = context.transaction().projects().getBy().path(scope.path());
		if (!project.isUnresolvable()) {
			project.render().htmlTo(parentBuilder);
		} else {
			GwtIncompatibleHelper<Void, Void> helper = new GwtIncompatibleHelper<Void, Void>() {
				@Override
				@GwtIncompatible
				public void run() {
					String groupName = renderProjectGroup();
					// An empty name counts as unresolved just like null, and in both cases the raw
					// scope path is displayed instead.
					boolean unresolvable = StringUtils.isEmpty(groupName);
					//if groupName is null it means unresolved group
					internalRenderGroup(parentBuilder,
							unresolvable ? scope.path() : ObjectUtils.notNull(groupName),
							unresolvable);
				}
			};
			helper.run();
		}
	}

	@GwtIncompatible
	@Nullable
	private String renderProjectGroup() {
		IProjectService projectService = PlatformContext.getPlatform().lookupService(IProjectService.class);
		IProjectGroup rootGroup = ProjectTreeProvider.getRootProjectGroup();
		// One leading slash is removed so the path is appended relative to the root group's
		// location. For example, "/groupA/sub" becomes "groupA/sub".
		String path = normalizePath(scope.path());
		IProjectGroup projectGroup = projectService.getProjectGroupAtLocation(rootGroup.getLocation().append(path));
		// A missing group and an unresolvable group both yield null.
		return projectGroup == null || projectGroup.isUnresolvable() ?
				null : //means unresolved
				projectGroup.getName();
	}

	private void internalRenderGroup( //
			@NotNull HtmlContentBuilder builder, @NotNull String groupName, boolean unresolvable) {
		// Unresolvable names go through the shared not-accessible rendering. Resolved names get an
		// icon plus text and a tooltip that both show the name.
		if (unresolvable) {
			RendererBase.appendNotAccessible(builder, groupName);
		} else {
			HtmlDecoratedLabelBuilder b = builder.decoratedLabel();
			b.icon(HtmlLinkFactory.fromEncodedRelativeUrl(getIcon(scope)));
			b.append().text(groupName);
			b.tooltip(groupName);
		}
	}

	@NotNull
	private String normalizePath(@NotNull String path) {
		return path.startsWith("/") ? path.substring(1) : path;
	}

	@NotNull
	private String getIcon(@NotNull final Scope scope) {
		if (scope.isGlobal()) {
			return "/cydevia/ria/images/repository_persp.gif";
		}
		//if projectId is null means that a group is rendered, not a project
		return scope.projectId() == null ? "/cydevia/ria/images/projectlist/project_group_closed.gif" : "/cydevia/ria/images/projectlist/project_closed.gif";
	}

}
