/*
 * Supplies the plans of a context project as enumeration options. Candidates are plans of that
 * project or plans spanning it, found with a search ordered by due date and then creation. An
 * option id is the plan id, or "projectId/planId" when the plan belongs to another project, and
 * getObject resolves both forms back to a plan. Labels combine the plan label with its due date,
 * and the description adds the chain of parent plan labels. Only setTrackerService carries
 * @Inject, so projectService comes from whoever calls setProjectService.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.internal.spi.InternalObjectEnumeration;
import com.cydevia.platform.persistence.spi.AbstractObjectEnumFactory;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * EnumFactory for Plan types.
 * Option identifier is either a plan id, or a combination of project id and plan id - {@code "<project id>/<plan id>"}
 * for plans from a project other than the context project.
 */
public class PlanEnumFactory extends AbstractObjectEnumFactory {

	private static final String ID_SEPARATOR = "/";

	private ITrackerService trackerService;

	private IProjectService projectService;

	public PlanEnumFactory() {
		// Fills the @Inject members from the global Guice injector when the factory is
		// constructed.
		GuicePlatform.getGlobalInjector().injectMembers(this);
	}
	
	@Inject
	public void setTrackerService(@NotNull final ITrackerService trackerService) {
		this.trackerService = trackerService;
	}

	public void setProjectService(@NotNull final IProjectService projectService) {
		this.projectService = projectService;
	}

	@Override
	public String getName() {
		return Localization.getString("definition.plan");
	}

	@Override
	public String getOptionalFieldName() {
		return Localization.getString("definition.query");
	}

	@Override
	public IEnumeration getEnumeration(final String enumId, final IContextId contextId) {

		return new InternalObjectEnumeration<IPlan>(enumId, contextId, IPlan.class) {

			@Override
			@NotNull
			protected List<IPlan> getObjects() {
				// The argument acts as an extra search query, and the limit caps the number of
				// plans returned.
				return PlanEnumFactory.this.getPlans(argument, contextId, limit);
			}

			@Override
			@NotNull
			protected String getObjectId(@NotNull final IPlan object) {
				return object.getId();
			}

			@Override
			@NotNull
			protected IEnumOption convert(@NotNull final IPlan object) {
				// The context project is looked up again for every converted plan, to decide
				// whether the plan comes from another project.
				final IProject project = projectService.getProjectForContextId(contextId);
				return wrapPlan(enumId, object, project);
			}

			@Override
			@Nullable
			protected IPlan getObject(@NotNull final String optionId) {
				// option id prefixed with the project id
				if (optionId.contains(ID_SEPARATOR)) {
					String[] split = optionId.split(ID_SEPARATOR);
					return trackerService.getPlanningManager().getPlan(split[0], split[1], null);
				} else {
					// A bare id is resolved within the context project. Without a context project,
					// the result is null.
					final IProject project = projectService.getProjectForContextId(contextId);
					if (project != null) {
						return trackerService.getPlanningManager().getPlan(project.getId(), optionId, null);
					}
				}

				return null;
			}

		};
	}

	@NotNull
	private IEnumOption wrapPlan(@NotNull final String enumId, @NotNull final IPlan plan, @Nullable final IProject project) {
		// For context project "A" and plan "R1" of project "B", the option id is "B/R1" and
		// renderInContext is "A". The description holds the label with its parent chain.
		final Properties extendedProperties = getExtendedProperties(plan, null, null);
		extendedProperties.setProperty("description", getPlanLabel(plan, true));
		String renderInContext = null;
		// A missing context project or a plan without a project id counts as the same project, so
		// the bare plan id is used.
		final boolean isFromOtherProject = project != null && plan.getProjectId() != null && !plan.getProjectId().equals(project.getId());
		if (isFromOtherProject && project != null) {
			renderInContext = project.getId();
			extendedProperties.setProperty("renderInContext", renderInContext);
		}
		return new EnumOption(enumId, getPlanId(plan, isFromOtherProject), getPlanLabel(plan, false), 0, false, extendedProperties);
	}

	/**
	 * @return up to {@code limit} plans, may be empty
	 */
	@SuppressWarnings("null")
	@NotNull
	private List<IPlan> getPlans(@Nullable final String query, @NotNull IContextId contextId, final int limit) {
		// plans of the context project or spanning it, narrowed by the optional query
		IProject project = projectService.getProjectForContextId(contextId);
		List<IPlan> result = new ArrayList<IPlan>();
		// A context that is not a project offers no plans.
		if (project == null) {
			return result;
		}

		@NotNull
		String projectId = project.getId();
		// For project "A" and query "status:open", the search becomes "(project.id:A OR
		// projectSpan:(A)) AND (status:open)". The query text is inserted as given.
		final String planQuery = "(project.id:" + projectId + " OR projectSpan:(" + projectId + "))" + (query == null ? "" : " AND (" + query + ")");

		@NotNull
		List<IPlan> plans = trackerService.getPlanningManager().searchPlans(planQuery, "dueDate created", limit);
		return plans;
	}

	@SuppressWarnings("null")
	@NotNull
	private String getPlanId(@NotNull final IPlan plan, boolean isFromOtherProject) {
		// Prefixes the owning project id only for plans from another project, giving "B/R1" rather
		// than "R1".
		String id = "";
		if (isFromOtherProject) {
			id = id + plan.getProjectId() + ID_SEPARATOR;
		}
		
		id = id + plan.getId();
		
		return id;
	}

	@SuppressWarnings("null")
	@NotNull
	private String getPlanLabel(@NotNull IPlan plan, boolean extended) {
		// The extended form puts the parent chain before the label, as in "Release 1 / Sprint 3".
		// Both forms append the due date in parentheses when one is set.
		StringBuilder result = new StringBuilder();
		if (extended) {
			IPlan parent = plan.getParent();
			addParentLabel(parent, result);
		}
		result.append(plan.getLabel());
		DateOnly dueDate = plan.getDueDate();
		if (dueDate != null) {
			result.append(" (");
			result.append(dueDate.toString());
			result.append(")");
		}
		return result.toString();
	}

	/**
	 * Walks up from the given parent and prepends each label followed by " / ", so the outermost
	 * plan comes first. The walk stops at a null or unresolvable parent, or at one already
	 * visited, which ends a cyclic parent chain. A chain Program above Release appends "Program /
	 * Release / ".
	 */
	public static void addParentLabel(@Nullable IPlan parent, StringBuilder result) {
		StringBuilder builder = new StringBuilder();
		List<IPlan> processedParents = new ArrayList<IPlan>();
		while (parent != null && !parent.isUnresolvable() && !processedParents.contains(parent)) {
			processedParents.add(parent);

			builder.insert(0, " / ");
			builder.insert(0, parent.getLabel());
			parent = parent.getParent();
		}
		result.append(builder);
	}

}
