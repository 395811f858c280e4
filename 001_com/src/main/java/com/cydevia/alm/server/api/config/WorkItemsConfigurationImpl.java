/*
 * Lists the fields that tables of a given type can show within a scope, and hands out readers for
 * saved queries and table configuration in that scope. For a project scope, the fields come from
 * that project's available columns. For any other scope, the scope is resolved to a project group,
 * and the fields of every contained project the caller can read are merged. The requested type is
 * stored in a field by the public entry point and read later by the per-project lookup, so the two
 * must run in that order on the same instance.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.PrototypeField;
import com.cydevia.alm.shared.api.config.internal.SavedQueriesConfiguration;
import com.cydevia.alm.shared.api.config.internal.TableConfiguration;
import com.cydevia.alm.shared.api.config.internal.WorkItemsConfiguration;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemsConfigurationImpl implements WorkItemsConfiguration {
	/**
	 * Resolved from the platform once for each new instance, and only needed for the group branch.
	 */
	private IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
	@NotNull
	private final Scope scope;
	/**
	 * Set by getFieldsForType just before the lookup that reads it. It is state shared between
	 * calls, so a later call overwrites the type used by an earlier one.
	 */
	private String type;

	public WorkItemsConfigurationImpl(@NotNull Scope scope) {
		this.scope = scope;
	}

	@Override
	@NotNull
	public ImmutableStrictList<PrototypeField> getFieldsForType(@Nullable String type) {
		this.type = type;
		return getAllDeepColumns().toImmutable();
	}

	@NotNull
	private StrictListImpl<PrototypeField> getAllDeepColumns() {
		final Set<PrototypeField> collectedColumns = new HashSet<>();
		// Requires the scope to be a ScopeImpl, since the cast fails for any other Scope
		// implementation.
		final IScope oldScope = ((ScopeImpl) scope).getOldScope();
		// A scope with a project id is handled as one project, and anything else is treated as a
		// group context.
		if (isProject(oldScope)) {
			return getProjectColumns(oldScope);
		} else {
			final IProjectGroup parentGroup = projectService.getProjectGroupForContextId(PObjectDataProvider.scopeToContextId(oldScope));
			// Deep containment means projects in nested groups are included as well as direct
			// children.
			final List<IProject> projects = parentGroup.getDeepContainedProjects();
			for (IProject project: projects) {
				// Projects that cannot be resolved or that the persistence policy does not allow
				// reading are skipped, so their columns never appear in the result.
				if (!project.isUnresolvable() && project.getDataSvc().getPersistencePolicy().canReadInstance(project)) {
					final StrictListImpl<PrototypeField> projectColumns = getProjectColumns(new ProjectScope(project.getId()));
					collectedColumns.addAll(projectColumns.toArrayList());
				}
			}
			// The result comes from a HashSet, so there is no stable order across calls, and a
			// field reported by several projects appears once only when the field objects compare
			// equal.
			return new StrictListImpl<>(collectedColumns);
		}
	}

	@NotNull
	private StrictListImpl<PrototypeField> getProjectColumns(IScope oldScope) {
		final StrictListImpl<PrototypeField> collectedColumns = new StrictListImpl<>();
		final Map<String, JSTableColumn> availableColumns = PObjectTableDataProvider.getAvailableColumns(type, oldScope);
		// One field is produced for each available column, in the iteration order of the returned
		// map's values.
		for (JSTableColumn column: availableColumns.values()) {
			collectedColumns.add(new PrototypeFieldImpl(column));
		}
		return collectedColumns;
	}

	private boolean isProject(IScope oldScope) {
		if (oldScope.getProjectId() != null) {
			return true;
		}
		return false;
	}

	@Override
	@NotNull
	public SavedQueriesConfiguration savedQueries() {
		return new SavedQueriesConfigurationImpl(scope);
	}

	@Override
	@NotNull
	public TableConfiguration tableConfiguration() {
		return new ContextTableConfiguration(scope);
	}
}
