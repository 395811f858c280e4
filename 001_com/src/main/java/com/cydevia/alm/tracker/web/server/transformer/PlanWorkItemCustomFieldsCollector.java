/*
 * Gathers the work item custom field definitions of a plan's accessible scope projects into a map
 * keyed by field id. A plan without allowed types takes all custom fields of each scope. Otherwise
 * it takes the fields returned for a null type, plus those defined for each allowed type.
 * Subclasses read the resulting map.
 */
package com.cydevia.alm.tracker.web.server.transformer;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanWorkItemCustomFieldsCollector {

    private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);

    @NotNull
    protected final StrictMap<String, ICustomField> customFields = new StrictMapImpl<>();

    public PlanWorkItemCustomFieldsCollector(@NotNull IPlan plan) {
        @SuppressWarnings("unchecked")
        List<ITypeOpt> allowedTypes = plan.getAllowedTypes();
        ICustomFieldsService service = dataService.getCustomFieldsService();


        for (IProject scope : AbstractTransformer.getAccessibleProjects(PlanTransformer.getPlanScopes(plan))) {
            // An empty allowed-type list means every work item custom field of the scope is
            // collected.
            if (allowedTypes.isEmpty()) {
                initializeCustomFields(service.getAllCustomFields("WorkItem", scope.getContextId()));
            } else {
                initializeCustomFields(service.getDefinedCustomFields("WorkItem", scope.getContextId(), null));
                for (ITypeOpt type : allowedTypes) {
                    initializeCustomFields(service.getDefinedCustomFields("WorkItem", scope.getContextId(), type));
                }
            }
        }
    }

    private void initializeCustomFields(@NotNull List<ICustomField> fields) {
        for (ICustomField field : fields) {
            // Entries are keyed by field id, so definitions from several scopes or types share one
            // map.
            customFields.put(field.getId(), field);
        }
    }

    @Nullable
    public ICustomField getCustomField(@Nullable String id) {
        // A null id gives null without a map lookup.
        return id != null ? customFields.get(id) : null;
    }
}
