/*
 * Loads and saves custom field configurations for work items, test runs, plans and documents
 * through the repository config service, keyed by a config id picked from the page widget, a type
 * id and the context derived from the portal scope. Loading fills a CustomFieldsData with
 * enumeration data from PartialEnumGlobalDataInitializer, the configured field definitions,
 * whether the project holds the configuration file, and the enumeration mapping configuration.
 * Saving parses submitted XML and stores it under the same config id, type id and context used for
 * reading. A separate post-save step asks the index refresh service to reindex changed fields.
 */
package com.cydevia.portal.server;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.reindexer.IIndexRefreshService;
import com.cydevia.alm.tracker.web.internal.server.EnumerationDataProvider;
import com.cydevia.alm.tracker.web.internal.server.PartialEnumGlobalDataInitializer;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.internal.customfields.CustomFieldsConfiguration;
import com.cydevia.platform.persistence.internal.customfields.ICustomFieldDefinition;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.portal.shared.CustomFieldInfo;
import com.cydevia.portal.shared.CustomFieldsData;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

public class CustomFieldsDataProvider {
    /**
     * Both services are looked up once, when the class is initialized, and are shared by every
     * call.
     */
    private static IRepositoryConfigService repositoryConfigService = (IRepositoryConfigService) PlatformContext.getPlatform()
            .lookupService(IRepositoryConfigService.class);

    private static IIndexRefreshService indexRefreshService = (IIndexRefreshService) PlatformContext.getPlatform()
            .lookupService(IIndexRefreshService.class);

    private static final String CONFIG_ID = "CustomFieldsConfig.WorkItem";
    private static final String CONFIG_ID_TEST_RUNS = "CustomFieldsConfig.TestRun";

    private static final String CONFIG_ID_PLANS = "CustomFieldsConfig.Plan";
    private static final String CONFIG_ID_DOCUMENTS = "CustomFieldsConfig.Module";

    private static final String FILE_NAME = "custom-fields.xml";

    public static void loadData(final IScope scope, final String url, final IJSRPCCallback<CustomFieldsData> callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @NotNull
    public static CustomFieldsData loadData(final IScope scope, final String url, final JSPageWidgetEnum widgetEnum, final boolean isNewConfig) {
        final String typeId = getTypeId(url, widgetEnum);
        return loadData(scope, url, widgetEnum, isNewConfig, typeId);
    }

    @NotNull
    public static CustomFieldsData loadData(final IScope scope, final String url, final JSPageWidgetEnum widgetEnum, final boolean isNewConfig, String typeId) {
        if (typeId == null) {
            typeId = getTypeId(url, widgetEnum);
        }
        final CustomFieldsData result = new CustomFieldsData();
        final IContextId contextId = PObjectDataProvider.scopeToContextId(scope);

        // The initializer is built for the same scope, config mode and type id, and is kept
        // because its project is needed later for the existence check.
        final PartialEnumGlobalDataInitializer dataInitializer = new PartialEnumGlobalDataInitializer(scope, isNewConfig, typeId);
        dataInitializer.initialize(result);

        // The field list is assigned after initialize runs, so it always starts empty here
        // regardless of what the initializer filled in.
        result.customFields = new ArrayList<CustomFieldInfo>();
        final IConfig cfg = repositoryConfigService.getReadConfiguration(getConfigId(widgetEnum), typeId, contextId);
        final CustomFieldsConfiguration customFieldsConfig = (CustomFieldsConfiguration) cfg.getData();

        // With no stored configuration data the result keeps an empty field list rather than null.
        if (customFieldsConfig != null) {
            for (ICustomFieldDefinition definition : customFieldsConfig.getCustomFieldDefinitions()) {
                // Each definition is copied field by field into a CustomFieldInfo, keeping the
                // definitions' order.
                result.customFields.add(new CustomFieldInfo(definition.getId(), definition.getName(), definition.getDescription(), definition.getType(), definition.isMulti(),
                        definition.getDefaultValue(), definition.isRequired(), definition.getDependsOn(), definition.getMapping()));
            }
        }

        final IProject project = dataInitializer.getProject();
        result.existsConfiguration = existsConfiguration(project, url, widgetEnum);
        result.mappingConfiguration = EnumerationDataProvider.getMappingConfiguration(contextId);

        return result;
    }

    // Work item type id is the url without the trailing "/custom-fields.xml"
    @Nullable
    private static String getTypeId(@NotNull final String url, @NotNull final JSPageWidgetEnum widgetEnum) {
        // Only work item widgets carry a type id in the url, and the url must be longer than the
        // file name plus a separator; the suffix text itself is not checked. Example:
        // "Task/custom-fields.xml" has length 22 and the file name 17, so 22 > 18 and substring(0,
        // 22 - 17 - 1) gives "Task". A bare "custom-fields.xml" gives null.
        if (widgetEnum != JSPageWidgetEnum.TestRunCustomFields && widgetEnum != JSPageWidgetEnum.PlanCustomFields && widgetEnum != JSPageWidgetEnum.DocumentsCustomFields
                && url.length() > FILE_NAME.length() + 1) {
            return url.substring(0, url.length() - FILE_NAME.length() - 1);

        }
        return null;
    }

    /**
     * Test run, document and plan files sit at fixed paths under ".cydevia/". Work item files are
     * looked up by the url itself, relative to ".cydevia/tracker/fields/".
     */
    private static boolean existsConfiguration(final IProject project, final String url, final JSPageWidgetEnum widgetEnum) {
        final String fileName;
        switch (widgetEnum) {
        case TestRunCustomFields:
            fileName = "testing/configuration/testrun-custom-fields.xml";
            return EnumerationDataProvider.existsConfiguration(fileName, project, ".cydevia/");
        case DocumentsCustomFields:
            fileName = "documents/fields/custom-fields.xml";
            return EnumerationDataProvider.existsConfiguration(fileName, project, ".cydevia/");
        case PlanCustomFields:
            fileName = "plans/plan-custom-fields.xml";
            return EnumerationDataProvider.existsConfiguration(fileName, project, ".cydevia/");

        default:
            return EnumerationDataProvider.existsConfiguration(url, project, ".cydevia/tracker/fields/");
        }
    }

    /**
     * Delegates to the scope-based overload using the scope held by the portal context.
     */
    public static Object saveCustomFieldsDataByContext(final PortalSiteContext context, final String customFieldsXML, final String typeId, final JSPageWidgetEnum widgetEnum) {
        return saveCustomFieldsDataByContext(context.getScope(), customFieldsXML, typeId, widgetEnum);
    }

    public static Object saveCustomFieldsDataByContext(final IScope scope, final String customFieldsXML, final String typeId, final JSPageWidgetEnum widgetEnum) {
        final IContextId contextId = PObjectDataProvider.scopeToContextId(scope);

        // Nothing is saved when the XML is null or EnumerationDataProvider.getDocument returns no
        // document; the caller gets null in every case.
        if (customFieldsXML != null) {
            final Document d = EnumerationDataProvider.getDocument(customFieldsXML);
            if (d != null) {
                // Uses the same config id mapping as loading, so data saved for a widget is what a
                // later load for that widget reads back.
                repositoryConfigService.saveConfiguration(getConfigId(widgetEnum), typeId, contextId, d);
            }
        }

        return null;
    }

    /**
     * Any widget other than the test run, document and plan ones maps to the work item config id,
     * matching the default branch in existsConfiguration.
     */
    private static String getConfigId(final JSPageWidgetEnum widgetEnum) {
        switch (widgetEnum) {
        case TestRunCustomFields:
            return CONFIG_ID_TEST_RUNS;
        case DocumentsCustomFields:
            return CONFIG_ID_DOCUMENTS;
        case PlanCustomFields:
            return CONFIG_ID_PLANS;
        default:
            return CONFIG_ID;
        }
    }

    public static void saveCustomFieldsPostProcess(final PortalSiteContext context, final String typeId, final String[] changedCustomFieldIds) {
        final IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
        // Reindexing is skipped only for a null id array; an empty array is still handed to the
        // index refresh service.
        if (changedCustomFieldIds != null) {
            indexRefreshService.handleCustomFieldChange(changedCustomFieldIds, typeId, contextId);
        }
    }

}
