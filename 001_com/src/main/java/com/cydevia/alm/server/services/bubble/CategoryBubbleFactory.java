/*
 * Supplies category options for a list bubble from every project in the given set. For each
 * project, collectOptions reads the tracker project's categories, keeps those that
 * BubbleModelProviderImpl.canRead allows, and passes them with the project to the base class's
 * collectOptions. Names fall back to the id, no icons are given and no item is skipped. Options
 * count as multi-scope only when more than one project is involved, and labels then come from the
 * project name.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CategoryBubbleFactory extends AbstractListBubbleFactory<ICategory> {
    protected final Set<IProject> projects;
    
    public CategoryBubbleFactory(BubbleQueryContext context, Set<IProject> projects) {
        super(context);
        this.projects = projects;
    }

    @Override
    @NotNull
    protected String getId(@NotNull ICategory option) {
        return option.getId();
    }

    @Override
    @NotNull
    protected String getName(@NotNull ICategory option) {
        // A null, empty or whitespace-only name falls back to the id. Example: name "  " with id
        // "bug" gives "bug".
        String label = option.getName();
        if (StringUtils.isEmptyTrimmed(label)) {
            label = option.getId();
        }
        return label;
    }

    @Nullable
    @Override
    protected String getIconUrl(@NotNull ICategory option) {
        return null;
    }

    @Override
    protected boolean skipItem(ICategory option) {
        return false;
    }

    @Override
    protected void collectOptions() {
        ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
        for (IProject project : projects) {
            ITrackerProject trackerProject = trackerService.getTrackerProject(project);
            IPObjectList categories = trackerProject.getCategories();
            ArrayList<ICategory> filtered = new ArrayList<ICategory>();
            // A project with no category list still goes through with an empty filtered list.
            if (categories != null) {
                Iterator iterator = categories.iterator();
                while (iterator.hasNext()) {
                    ICategory category = (ICategory) iterator.next();
                    if (BubbleModelProviderImpl.canRead(category)) {
                        filtered.add(category);
                    }
                }            
            }
            // The null third argument is handed to the base class unchanged for every project.
            collectOptions(project, filtered, null);
        }
    }

    @Override
    protected boolean isMultiScope() {
        // True only for two or more projects; an empty or single-project set is not multi-scope.
        if (projects.size() > 1) {
            return true;
        }
        return false;
    }

    @Override
    protected String getLabel(AbstractListBubbleFactory.Id id) {
        // The label for an option id is the name of the project the option came from.
        return id.project.getName();
    }
}
