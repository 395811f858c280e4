/*
 * Supplies an enumeration of a project's tracker categories. The project is resolved from the
 * context id through the project service, and its tracker project through the tracker service. The
 * option list contains resolvable categories sorted by name, ignoring case, each option carrying
 * the category id and name. Single lookups by option id go directly to the tracker project.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.internal.spi.InternalObjectEnumeration;
import com.cydevia.platform.persistence.spi.AbstractObjectEnumFactory;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CategoryEnumFactory extends AbstractObjectEnumFactory {

	@NotNull
	private ITrackerService trackerService;
	
	@NotNull
	private IProjectService projectService;
	
	public CategoryEnumFactory(@NotNull IProjectService projectService, @NotNull ITrackerService trackerService) {
		this.projectService = projectService;
		this.trackerService = trackerService;
	}
	
	public String getName() {
		return Localization.getString("definition.category");
	}
	
	@Override
	public String getOptionalFieldName() {
		// TODO: this function should be removed for EnumFactory
		return null;
	}
	/**
	 * Each call returns a new anonymous enumeration bound to the given enumId and contextId.
	 */
	@Override
	public IEnumeration getEnumeration(final String enumId, final IContextId contextId) {
		return new InternalObjectEnumeration<ICategory>(enumId, contextId, ICategory.class) {
			
			@Override
			@NotNull
			protected List<ICategory> getObjects() {
				return getCategories(contextId, limit);
			}

			@Override
			@NotNull
			protected String getObjectId(@NotNull final ICategory object) {
				return object.getId();
			}

			@Override
			@NotNull
			protected IEnumOption convert(@NotNull final ICategory category) {
				// Every option is built with index 0 and is not marked as default. Extended
				// properties come from getExtendedProperties with null for the other two
				// arguments.
				return new EnumOption(enumId, category.getId(), category.getName(), 0, false, CategoryEnumFactory.getExtendedProperties(category, null, null));
			}

			@Override
			@Nullable
			protected ICategory getObject(@NotNull final String optionId) {
				final IProject project = projectService.getProjectForContextId(contextId);
				final ITrackerProject trackerProject = trackerService.getTrackerProject(project);
				// Returns whatever the tracker project has for this id, which may be null.
				return trackerProject.getCategory(optionId);
			}
			
		};
	}

	private List<ICategory> getCategories(@NotNull final IContextId contextId, final int limit) {
		final IProject project = projectService.getProjectForContextId(contextId);
		final ITrackerProject trackerProject = trackerService.getTrackerProject(project);
		final List<ICategory> result = new ArrayList<ICategory>();
		
		final Iterator<ICategory> iterator = trackerProject.getCategories().iterator();
		
		// The limit counts iterated categories, including those skipped as null or unresolvable,
		// and any value of -1 or below means no limit. For example, with limit 3 and the second
		// category unresolvable, only 2 are returned. Sorting happens after the cut, so a limited
		// result holds the first categories in iteration order, not the first alphabetically.
		for (int items = 0; iterator.hasNext() && (limit <= -1 || items < limit); items++) {
			final ICategory category = iterator.next();
			if (!isNullOrUnresolvable(category)) {
				result.add(category);
			}
		}
		
		/*Sort list using string comparison with ignore case.*/
		Collections.sort(result, new Comparator<ICategory>() {
			@Override
			public int compare(ICategory o1, ICategory o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
        
		return result;
	}

	
}
