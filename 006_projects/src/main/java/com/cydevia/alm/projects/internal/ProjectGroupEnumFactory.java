/*
 * Supplies an enumeration whose options are the project groups directly inside a parent group,
 * sorted. The argument names the parent by path under the root of the default repository. Unlike
 * project options, a group's option id is its serialized location, and getObject deserializes that
 * location to find the group again, so option ids and lookups stay in step. Name and optional
 * field label share one localized string.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.internal.spi.InternalObjectEnumeration;
import com.cydevia.platform.persistence.spi.AbstractObjectEnumFactory;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectGroupEnumFactory extends AbstractObjectEnumFactory {

    @NotNull
    private final IProjectService projectService;

    public ProjectGroupEnumFactory(@NotNull IProjectService projectService) {
        this.projectService = projectService;
    }
    
    public String getName() {
        return Localization.getString("core.tracker.label.projectGroup");
    }

    public String getOptionalFieldName() {
        return Localization.getString("core.tracker.label.projectGroup");
    }

    public IEnumeration getEnumeration(final String enumId, IContextId contextId) {
        return new InternalObjectEnumeration<IProjectGroup>(enumId, contextId, IProjectGroup.class) {
            @NotNull
            protected List<IProjectGroup> getObjects() {
                return getProjectGroups(argument, limit);
            }

            @Override
            @NotNull
            protected String getObjectId(@NotNull IProjectGroup object) {
                return getProjectGroupId(object);
            }

            @Override
            @NotNull
            protected IEnumOption convert(@NotNull IProjectGroup projectGroup) {
                return new EnumOption(enumId, getProjectGroupId(projectGroup), projectGroup.getName(), 0, false, 
                        getExtendedProperties(projectGroup, null, null));
            }

            @Override
            @Nullable
            protected IProjectGroup getObject(@NotNull String optionId) {
                return getProjectGroupForOptionId(optionId);
            }
        };
    }

    /**
     * Lists only the direct child groups of the parent, not deeper ones; a null parent means the
     * repository root.
     */
    protected List<IProjectGroup> getProjectGroups(@Nullable String parentProjectGroup, int limit) {
        List<IProjectGroup> result = new ArrayList<>();
        IProjectGroup group = getProjectGroup(parentProjectGroup);
        // An empty list comes back when the parent cannot be resolved or the
        // com.cydevia.disableInsecureEnumerations system property is true.
        if (AbstractObjectEnumFactory.isNullOrUnresolvable(group) || Boolean.getBoolean("com.cydevia.disableInsecureEnumerations")) {
            return result;
        }
        
        List<IProjectGroup> projectGroups = group.getSortedContainedGroups();
        int items = 0;
        for (IProjectGroup projectGroup : projectGroups) {
            // A negative limit lists all children; null entries use up limit slots without being
            // added.
            if (limit > -1 && items >= limit) {
                break;
            }
            
            if (projectGroup != null) {
                result.add(projectGroup);
            }
            
            items++;
        }
        
        return result;
    }

    private IProjectGroup getProjectGroup(@Nullable String parentProjectGroup) {
        return projectService.getProjectGroupAtLocation(Location.getLocation("default", "/" + (parentProjectGroup == null ? "" : parentProjectGroup), null));
    }
    
    @Nullable
    private IProjectGroup getProjectGroupForOptionId(@Nullable String optionId) {
        // Reverses getProjectGroupId: the option id is deserialized back into a location and the
        // group at that location is returned.
        return projectService.getProjectGroupAtLocation(Location.deserializeLocation(optionId));
    }
    
    private String getProjectGroupId(@NotNull IProjectGroup projectGroup) {
        // The serialized location, not the name, serves as option id, so
        // getProjectGroupForOptionId can turn it back into a location.
        return projectGroup.getLocation().serialize();
    }
}
