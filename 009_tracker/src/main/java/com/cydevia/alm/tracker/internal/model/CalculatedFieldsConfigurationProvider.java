/*
 * At construction, collects a plan's calculated field settings and the per-project lookups that go
 * with them. For each project in the plan's span, plus the plan's own project, it reads the
 * calculatedFields config of each work item type. It keeps only types whose configured fields
 * overlap the planning fields. Only if any type is kept does it also load each project's parent
 * link roles and custom field ids. Afterwards every public lookup is a map read keyed by project
 * id, and an unknown project gets an empty immutable collection.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.calcfields.CalculatedFieldsConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.internal.config.Config;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class CalculatedFieldsConfigurationProvider {

    /**
     * Both services are looked up once, when the class is initialized, and are shared by all
     * instances.
     */
    private static final ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

    private static final IRepositoryConfigService configService = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);

    @NotNull
    private final IPlan plan;

    /**
     * Maps a project id to those of its types that have at least one calculated field on a
     * planning field. A project with no such type gets no entry, which is what
     * hasAnyCalculatedFieldsConfiguration checks.
     */
    @NotNull
    private final Map<String, List<CalculatedFieldsConfigWrapper>> calculatedFieldsConfigurations = new HashMap<String, List<CalculatedFieldsConfigWrapper>>();

    /**
     * Filled only when some calculated config was found; otherwise this map and
     * projectCustomFieldIds stay empty.
     */
    @NotNull
    private final Map<String, Set<String>> projectParentRoles = new HashMap<String, Set<String>>();

    @NotNull
    private final Map<String, Set<String>> projectCustomFieldIds = new HashMap<String, Set<String>>();

    @NotNull
    private final Set<String> planningFields;

    /**
     * Order matters: the two loaders are guarded by a check on the map that
     * readAllCalculatedFieldsConfigurations fills, so that read must come first.
     */
    public CalculatedFieldsConfigurationProvider(@NotNull IPlan plan, @NotNull Set<String> planningFields) {
        this.plan = plan;
        this.planningFields = planningFields;
        readAllCalculatedFieldsConfigurations();
        if (hasAnyCalculatedFieldsConfiguration()) {
            loadAllParentRoles();
            loadAllDefinedCustomFields();
        }
    }

    private void readAllCalculatedFieldsConfigurations() {
        String name = TxLogger.contributionName(this, CalculatedFieldsConfigurationProvider.class);
        // began and ended are paired through finally, so the step is logged as ended even when
        // reading a config throws.
        try {
            TxLogger.began("read-all-calculated-fields-config", name);
            for (IProject project : getPlanProjects()) {

                List<CalculatedFieldsConfigWrapper> inProjectConfigs = new ArrayList<CalculatedFieldsConfigWrapper>();
                for (ITypeOpt wiType : getWorkItemTypes(project)) {

                    Map<String, CalculatedFieldsConfig.CalculatedFieldConfig> configurations = getCalculatedFieldsConfigurations(wiType, project);
                    // A type is kept only when its config keys intersect planningFields, e.g.
                    // configs for {"effort"} qualify against planning fields {"effort","size"},
                    // but configs for {"cost"} do not.
                    if (!configurations.isEmpty() && hasCalculatedConfigurationOnPlanningFields(configurations)) {
                        CalculatedFieldsConfigWrapper wrapper = new CalculatedFieldsConfigWrapper(wiType.getId(), configurations);
                        inProjectConfigs.add(wrapper);
                    }
                }
                if (!inProjectConfigs.isEmpty()) {
                    // If the plan's own project also appears in the span, it is processed twice,
                    // and this put replaces the first list with the second.
                    calculatedFieldsConfigurations.put(project.getId(), inProjectConfigs);
                }
            }
        } finally {
            TxLogger.ended("read-all-calculated-fields-config", name);
        }
    }

    private boolean hasCalculatedConfigurationOnPlanningFields(@NotNull Map<String, CalculatedFieldsConfig.CalculatedFieldConfig> configurations) {
        return !Collections.disjoint(configurations.keySet(), planningFields);
    }

    /**
     * Uses the plan's allowed types. When that list is empty, all work item types of the project
     * are appended to the same list the plan returned, and that list is returned.
     */
    @NotNull
    private List<ITypeOpt> getWorkItemTypes(@NotNull IProject project) {
        List<ITypeOpt> allowedTypes = plan.getAllowedTypes();
        if (allowedTypes.isEmpty()) {
            IEnumeration<ITypeOpt> types = trackerService.getTrackerProject(project).getWorkItemTypeEnum();
            allowedTypes.addAll(types.getAllOptions());
        }
        return allowedTypes;
    }

    /**
     * The span comes first and the plan's own project last. Nothing removes a project that appears
     * in both.
     */
    @NotNull
    private List<IProject> getPlanProjects() {
        final List<IProject> projects = new ArrayList<IProject>();
        projects.addAll(plan.getProjectSpan());
        projects.add(plan.getProject());
        return projects;
    }

    /**
     * Returns the field-id-to-config map of the first kept type matching typeId. Returns an
     * immutable empty map when that project or type was not kept.
     */
    @NotNull
    public Map<String, CalculatedFieldsConfig.CalculatedFieldConfig> getCalculatedFieldsConfigurations(@NotNull String projectId, @NotNull String typeId) {
        List<CalculatedFieldsConfigWrapper> inProjectConfigs = calculatedFieldsConfigurations.get(projectId);
        if (inProjectConfigs != null) {
            for (CalculatedFieldsConfigWrapper configuration : inProjectConfigs) {
                if (typeId.equals(configuration.typeId)) {
                    return configuration.cfConfigurations;
                }
            }
        }
        return Collections.EMPTY_MAP;
    }

    public boolean hasAnyCalculatedFieldsConfiguration() {
        return !calculatedFieldsConfigurations.isEmpty();
    }

    /**
     * Reads the "calculatedFields" configuration for the type in the project's context. A config
     * whose data is null yields an immutable empty map.
     */
    @NotNull
    private Map<String, CalculatedFieldsConfig.CalculatedFieldConfig> getCalculatedFieldsConfigurations(@NotNull ITypeOpt wiType, @NotNull IProject project) {
        Config config = (Config) configService.getReadConfiguration("calculatedFields", wiType.getId(), project.getContextId());
        CalculatedFieldsConfig handlerData = (CalculatedFieldsConfig) config.getData();
        return handlerData != null ? handlerData.getCalculatedFieldsMap() : Collections.EMPTY_MAP;
    }

    private class CalculatedFieldsConfigWrapper {

        @NotNull
        final String typeId;

        @NotNull
        final Map<String, CalculatedFieldsConfig.CalculatedFieldConfig> cfConfigurations;

        public CalculatedFieldsConfigWrapper(@NotNull String typeId, @NotNull Map<String, CalculatedFieldsConfig.CalculatedFieldConfig> configs) {
            this.typeId = typeId;
            this.cfConfigurations = configs;
        }
    }

    private void loadAllParentRoles() {
        String name = TxLogger.contributionName(this, CalculatedFieldsConfigurationProvider.class);
        try {
            TxLogger.began("planning-parent-roles", name);
            loadAllParentRolesImpl();
        } finally {
            TxLogger.ended("planning-parent-roles", name);
        }
    }

    /**
     * A role counts as a parent when its "parent" property parses as true via Boolean.valueOf,
     * which accepts "true" in any letter case, so "TRUE" counts and "yes" does not. Every plan
     * project gets an entry, possibly an empty set.
     */
    private void loadAllParentRolesImpl() {
        for (IProject project : getPlanProjects()) {
            Set<String> parentRoles = new HashSet<String>();
            IEnumeration<ILinkRoleOpt> roles = trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum();
            for (ILinkRoleOpt role : roles.getAllOptions()) {
                String parent = role.getProperty("parent");
                if (parent != null && Boolean.valueOf(parent)) {
                    parentRoles.add(role.getId());
                }
            }
            projectParentRoles.put(project.getId(), parentRoles);
        }
    }

    private void loadAllDefinedCustomFields() {
        String name = TxLogger.contributionName(this, CalculatedFieldsConfigurationProvider.class);
        try {
            TxLogger.began("planning-all-custom-fields", name);
            loadAllDefinedCustomFieldsImpl();
        } finally {
            TxLogger.ended("planning-all-custom-fields", name);
        }
    }

    /**
     * Records the ids of every custom field defined for WorkItem in each plan project's context.
     */
    private void loadAllDefinedCustomFieldsImpl() {
        for (IProject project : getPlanProjects()) {
            Set<String> customFieldIds = new HashSet<String>();
            List<ICustomField> customFields = plan.getDataSvc().getCustomFieldsService().getAllCustomFields("WorkItem", project.getContextId());
            for (ICustomField customField : customFields) {
                customFieldIds.add(customField.getId());
            }
            projectCustomFieldIds.put(project.getId(), customFieldIds);
        }
    }

    /**
     * Returns the stored set itself, or an immutable empty set when the project is unknown or when
     * the constructor skipped loading because no calculated config was found.
     */
    @NotNull
    public Set<String> getParentRoles(@NotNull String projectId) {
        Set<String> roles = projectParentRoles.get(projectId);
        return roles != null ? roles : Collections.EMPTY_SET;
    }

    @NotNull
    public Set<String> getCustomFieldIds(@NotNull String projectId) {
        Set<String> customFieldIds = projectCustomFieldIds.get(projectId);
        return customFieldIds != null ? customFieldIds : Collections.EMPTY_SET;
    }
}
