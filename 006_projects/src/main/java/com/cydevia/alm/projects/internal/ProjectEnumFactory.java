/*
 * Supplies an enumeration whose options are projects, with the project id as option id and the
 * project name as label. The enumeration's argument names a project group path under the root of
 * the default repository, and every project nested anywhere below that group is listed in sorted
 * order, up to the enumeration's limit. An option id is resolved back to its project through the
 * project service.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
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

public class ProjectEnumFactory extends AbstractObjectEnumFactory
{
    private final IProjectService projectService;

    public ProjectEnumFactory(IProjectService projectService)
    {
        this.projectService = projectService;
    }
    
    public IEnumeration getEnumeration(final String enumId, IContextId contextId)
    {
        return new InternalObjectEnumeration<IProject>(enumId, contextId, IProject.class) {

            @NotNull
            protected List<IProject> getObjects() {
                return getProjects(argument, limit);
            }

            @Override
            @NotNull
            protected String getObjectId(@NotNull IProject object) {
                return object.getId();
            }

            @Override
            @NotNull
            protected IEnumOption convert(@NotNull IProject project) {
                return new EnumOption(enumId, project.getId(), project.getName(), 0, false, 
                        getExtendedProperties(project, null, null));
            }

            @Override
            @Nullable
            protected IProject getObject(@NotNull String optionId) {
                return projectService.getProject(optionId);
            }
        };
    }
    
    /**
     * Lists the projects beneath the group at /projectGroup in the default repository; a null
     * group argument means the repository root.
     */
    private List<IProject> getProjects(@Nullable String projectGroup, int limit) {
        List<IProject> result = new ArrayList<>();
        IProjectGroup group = projectService.getProjectGroupAtLocation(Location.getLocation("default", "/" + (projectGroup == null ? "" : projectGroup), null));
        // A missing or unresolvable group, or the com.cydevia.disableInsecureEnumerations system
        // property set to true, yields an empty list.
        if (AbstractObjectEnumFactory.isNullOrUnresolvable(group) || Boolean.getBoolean("com.cydevia.disableInsecureEnumerations")) {
            return result;
        }
        
        List<IProject> projects = group.getSortedDeepContainedProjects();
        int items = 0;
        for (IProject project : projects) {
            // A negative limit means no limit. Null entries also count toward the limit, so with
            // limit 2 and [p1, null, p3] only p1 is returned.
            if (limit > -1 && items >= limit) {
                break;
            }
            
            if (project != null) {
                result.add(project);
            }
            
            items++;
        }
        
        return result;
    }

    /**
     * The optional field carries the project group label, matching the argument that picks the
     * parent group.
     */
    public String getOptionalFieldName() {
        return Localization.getString("core.tracker.label.projectGroup");
    }

    public String getName()
    {
        return Localization.getString("definition.project");
    }
}
