/*
 * Converts one relation mapping into its JS form: the mapping's id and name, type ids for both
 * sides, a scope taken from its location, and one item per value pair. transformToJS does the work
 * and calls getTypeId and getScope. The project service is looked up once per instance, at
 * construction.
 */
package com.cydevia.portal.server.transformer;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.shared.JSFieldMapping;
import com.cydevia.portal.shared.JSFieldMappingItem;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IRelationMapping;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.IValueMapping;
import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldMappingTransformer {

    private IRelationMapping mapping;
    private IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);

    public FieldMappingTransformer(IRelationMapping mapping) {
        this.mapping = mapping;
    }

    /**
     * Returns null when built with a null mapping; otherwise the value pairs are copied in the
     * order getValueMappings returns them.
     */
    public JSFieldMapping transformToJS() {
        if (mapping == null) {
            return null;
        }

        IType fromType = mapping.getFrom();
        IType toType = mapping.getTo();

        JSFieldMapping jsEnumerationMapping = new JSFieldMapping(mapping.getId(), mapping.getName(), getTypeId(fromType), getTypeId(toType), getScope(mapping.getLocation()));

        for (IValueMapping item : mapping.getValueMappings()) {
            jsEnumerationMapping.addItem(new JSFieldMappingItem(item.getFrom(), item.getTo()));
        }
        return jsEnumerationMapping;
    }

    @NotNull
    private IScope getScope(@Nullable ILocation location) {
        // The owning project decides the scope; when no project owns the location, a project-group
        // scope is used instead.
        IProject project = projectService.getProjectOwningLocation(location);
        if (project != null) {
            return new ProjectScope(project.getId());
        } else {
            return new ProjectGroupScope("");
        }
    }

    @NotNull
    private String getTypeId(IType fromType) {
        String result = "enum:";
        if (fromType instanceof IEnumType) {
            IEnumType enumType = (IEnumType) fromType;
            result += enumType.getEnumerationId();
        }
        return result;
    }

}
