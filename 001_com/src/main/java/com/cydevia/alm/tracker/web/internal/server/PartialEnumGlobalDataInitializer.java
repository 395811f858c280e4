/*
 * Fills an EnumGlobalData with what an enumeration editor needs: whether the configuration is new,
 * the type id, whether the user may modify it, and the list of enumeration types. The list
 * combines enumeration files found in the project's and the global .cydevia/tracker/fields
 * folders, a fixed set of predefined ids, the enumerations backed by the tracker data service's
 * object factories, and the variation type. Services and the project are resolved in the
 * constructor; initialize then writes into the given result, so it must run before the result is
 * read. The same folders also answer whether a given enumeration is defined.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.administration.web.internal.server.portlets.TypeFileConfigurationPortlet;
import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.VariationTypeEnum;
import com.cydevia.alm.tracker.web.internal.shared.EnumGlobalData;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumObjectFactory;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.shared.EnumTypeData;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * typeId is assigned in the constructor but declared in EnumInitializerBase.
 */
public class PartialEnumGlobalDataInitializer extends EnumInitializerBase{
    private EnumGlobalData result;

    private boolean isNewConfig;
    private IProject project;

    @NotNull
    private ITrackerService trackerService;
    @NotNull
    private IAdministrationPolicy administrationPolicy;
    @NotNull
    private IRepositoryService repositoryService;

    /**
     * These ids are listed as customizable enums even without a file, and they always count as
     * defined.
     */
    private static String[] predefinedEnumIds = new String[] {"testing/test-result", "testing/testrun-status", "testing/test-step-keys", "plans/plan-status", "documents/document-status", "documents/document-type", "testing/testrun-type"};
    private static Set<String> predefinedEnumIdsSet = new HashSet<String>(Arrays.asList(predefinedEnumIds));
    
    public PartialEnumGlobalDataInitializer(@Nullable IScope scope, boolean isNewConfig, @Nullable String typeId) {
        this.isNewConfig = isNewConfig;
        this.typeId = typeId;

        this.trackerService = (ITrackerService)PlatformContext.getPlatform().lookupService(ITrackerService.class);
        this.administrationPolicy  = (IAdministrationPolicy)PlatformContext.getPlatform().lookupService(IAdministrationPolicy.class);
        this.repositoryService = (IRepositoryService)PlatformContext.getPlatform().lookupService(IRepositoryService.class);

        // Without a scope or a project id the project stays null, so only the global folder and a
        // null context are used.
        setupProjectFromScope(scope);
    }

    private void setupProjectFromScope(@Nullable IScope scope) {
        if (scope != null && scope.getProjectId() != null) {
            this.project = this.trackerService.getTrackerProject(scope.getProjectId());
        }
    }

    private void initIsNewConfig() {
        result.isNewConfig = isNewConfig;
    }

    @Nullable
    public IProject getProject() {
        return project;
    }
    
    public void initialize(@NotNull EnumGlobalData result) {
        // The result is stored first because each init step writes into it.
        this.result = result;

        initIsNewConfig();
        initTypeId();
        initCanModify();
        initEnumTypes();
    }

    private void initEnumTypes() {
        result.enumTypes = getEnumTypes();
    }

    private void initCanModify() {
        // A null context is passed when there is no project.
        result.canModify = this.administrationPolicy.canModify(project != null ? project.getContextId() : null);
    }

    private void initTypeId() {
        result.typeId = this.typeId;
    }

    @NotNull
    public ArrayList<EnumTypeData> getEnumTypes() {
        // The returned list is not sorted as a whole: sorted customizable enums come first, then
        // sorted object enums, then the variation type, always last.
        ArrayList<EnumTypeData> configs = getCustomizableEnums();
        configs.addAll(getObjectEnums());

        configs.add(new EnumTypeData("variationType", VariationTypeEnum.ENUM_NAME, null));

        return configs;
    }

    public boolean isCustomizableEnumDefined(@NotNull String enumerationId) {
        if (predefinedEnumIdsSet.contains(enumerationId) || isDefined(enumerationId)) {
            return true;
        }

        return false;
    }
    
    @NotNull
    public ArrayList<EnumTypeData> getCustomizableEnums() {
        ArrayList<EnumTypeData> configs = new ArrayList<EnumTypeData>();
        HashMap<String, EnumTypeData> configsMap = new HashMap<String, EnumTypeData>();

        // Project files are read only when the user can read the project, and before the global
        // folder; addEnum skips ids already in the map.
        if (this.project != null && this.project.can().read()) {
            addEnumTypes(this.project, configsMap);
        }

        addEnumTypes(null, configsMap);

        // The HashMap's order is discarded by the sort below.
        configs.addAll(configsMap.values());
        sortEnumerations(configs);

        return configs;
    }

    @NotNull
    private Map<String, IEnumObjectFactory> getEnumerationObjectFactories() {
        return this.trackerService.getDataService().getEnumerationObjectFactories();
    }

    public boolean isObjectEnumDefined(@NotNull String enumerationId) {
        return getEnumerationObjectFactories().containsKey(enumerationId);
    }

    @NotNull
    public ArrayList<EnumTypeData> getObjectEnums() {
        ArrayList<EnumTypeData> factoryConfigs = new ArrayList<EnumTypeData>();

        Map<String, IEnumObjectFactory> enumerationObjectFactories = getEnumerationObjectFactories();
        // One entry is added per factory, carrying its name and its optional field name.
        for (String enumId : enumerationObjectFactories.keySet()) {
            IEnumObjectFactory factory = enumerationObjectFactories.get(enumId);
            factoryConfigs.add(new EnumTypeData(enumId, factory.getName(), factory.getOptionalFieldName()));
        }

        sortEnumerations(factoryConfigs);

        return factoryConfigs;
    }

    private void sortEnumerations(@NotNull ArrayList<EnumTypeData> configs) {
        Collections.sort(configs, new Comparator<EnumTypeData>() {
            @Override
            public int compare(EnumTypeData o1, EnumTypeData o2) {
                // A null element sorts as an empty name, ahead of named ones. Names compare
                // case-insensitively, so "Alpha" and "beta" sort before "Gamma".
                String label1 = o1 != null ? o1.getName() : "";
                String label2 = o2 != null ? o2.getName() : "";
                return label1.compareToIgnoreCase(label2);
            }
        });
    }

    private boolean isDefined(@NotNull String enumerationId) {
        if (isDefined(enumerationId, project)) {
            return true;
        }
        // When there is no project, the first call has already checked the global folder, so it is
        // not checked twice.
        return this.project != null ? isDefined(enumerationId, null) : false;
    }

    private boolean isDefined(@NotNull String enumerationId, @Nullable IProject project) {
        ILocation fileFolder = getFolder(project);
        // The file name depends on both the enum id and the current type id, so the same id can be
        // defined for one type and not another.
        ILocation file = fileFolder.append(TypeFileConfigurationPortlet.CfgFile.getEnumFileName(enumerationId, this.typeId));
        IRepositoryReadOnlyConnection connection = this.repositoryService.getReadOnlyConnection(fileFolder);
        return connection.exists(file);
    }

    private void addEnumTypes(@Nullable IProject project, @NotNull HashMap<String, EnumTypeData> configsMap) {
        ILocation fileFolder = getFolder(project);
        IRepositoryReadOnlyConnection connection = this.repositoryService.getReadOnlyConnection(fileFolder);
        // The predefined ids below are added even when the folder does not exist.
        if(connection.exists(fileFolder)) {
            StrictList<String> fileNames = new StrictListImpl<String>();
            List<ILocation> subLocations = connection.getSubLocations(fileFolder, false);
            for (ILocation location : subLocations) {
                String fileName = location.getLastComponent();
                // Blank names are dropped before addEnumTypesImpl sees them.
                if (!StringUtils.isEmptyTrimmed(fileName)) {
                    fileNames.add(fileName);
                }
            }
            addEnumTypesImpl(fileNames, configsMap);
        }
        for (String id : predefinedEnumIds) {
            addEnum(configsMap, id);
        }
    }

    @NotNull
    private ILocation getFolder(@Nullable IProject project) {
        ILocation fileFolder = null;
        if (project != null) {
            // This folder is relative to the project. Without a project, the same path under the
            // "default" repository is used.
            fileFolder = project.getLocation().append(".cydevia/tracker/fields/");
        } else {
            fileFolder = Location.getLocation("default", "/.cydevia/tracker/fields/", null);
        }
        return fileFolder;
    }

    public void addEnum(@NotNull HashMap<String, EnumTypeData> configsMap, @NotNull String enumId) {
        // The first entry for an id wins; later calls with the same id change nothing.
        if (!configsMap.containsKey(enumId)) {
            configsMap.put(enumId, new EnumTypeData(enumId, getEnumTypesLabel(enumId)));
        }
    }

    @NotNull
    @Override
    protected String getEnumTypesLabel(@NotNull String id) {
        // The key is built from the id, so "plans/plan-status" becomes
        // administration.workItems.customField.enumType.plans/plan-status.label. The raw id is
        // used when no such key exists.
        return Localization.keyExists("administration.workItems.customField.enumType." + id + ".label") ? 
        		Localization.getString("administration.workItems.customField.enumType." + id + ".label") : id;
    }

}
