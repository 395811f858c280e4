/*
 * Serves enumeration, custom-field, icon and work-record configuration requests by forwarding them
 * to EnumerationDataProvider or CustomFieldsDataProvider, each inside a TransactionalExecuter
 * whose execute() result is returned. The two save methods work in two steps. The data is first
 * saved in a transactional call, and a post-process call then runs outside that wrapper, after
 * execute() has returned, taking the ids the save itself did not receive.
 * loadCustomFieldDataAndTypes loads field data together with the field types of the prototype
 * chosen by the widget enum, in one transaction. No state is kept between calls.
 */
package com.cydevia.alm.ui.server.model;

import com.cydevia.alm.tracker.web.internal.server.EnumerationDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.CustomFieldsDataAndTypes;
import com.cydevia.alm.tracker.web.internal.shared.EnumGlobalData;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkRecordsConfig;
import com.cydevia.alm.ui.client.model.EnumerationDataService;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.ICustomFieldType;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.portal.js.editors.cfdesigner.ClientCustomFieldType;
import com.cydevia.portal.server.CustomFieldsDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumerationDataServiceImpl extends RPCServlet implements EnumerationDataService {

    @Override
    public EnumGlobalData loadEnumDataByContext(final PortalSiteContext context, final String typeId, final String fileNamePrefix, final boolean isNewConfig) {
        return new TransactionalExecuter<EnumGlobalData>() {
            @Override
            public EnumGlobalData executeImpl() {
                // All four arguments are passed through unchanged; what isNewConfig changes is
                // decided inside the provider.
                return EnumerationDataProvider.loadEnumDataByContext(context, typeId, fileNamePrefix, isNewConfig);
            }
        }.execute();
    }
    
    @Override
    public void saveEnumerationDataByContext(final PortalSiteContext context, final String enumXml, final String typeId, final String[] optionsWithChangedSortOrder, final String enumId) {
        new TransactionalExecuter<Void>() {
            @Override
            public Void executeImpl() {
                // The options with changed sort order are not part of the transactional save; only
                // the post-process call below receives them.
                EnumerationDataProvider.saveEnumerationDataByContext(context, enumXml, typeId, enumId);               
                return null;
            }
          }.execute();
        // Runs outside any TransactionalExecuter and only once the save step has returned without
        // throwing, since an exception from execute() would skip this line.
        EnumerationDataProvider.saveEnumPortProcess(context, typeId, enumId, optionsWithChangedSortOrder);
    }

    @Override
    public EnumGlobalData loadCustomFieldsData(final IScope scope, final String url, final JSPageWidgetEnum widgetEnum, final boolean isNewConfig) {
        return new TransactionalExecuter<EnumGlobalData>() {
            @Override
            public EnumGlobalData executeImpl() {
                // The same provider call as the first step of loadCustomFieldDataAndTypes, but
                // without loading the field types.
                return CustomFieldsDataProvider.loadData(scope, url, widgetEnum, isNewConfig);
            }
        }.execute();
    }
    
    @Override
    public LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>> loadIcons(final PortalSiteContext context) {
        return new TransactionalExecuter<LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>>() {
            @Override
            public LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>> executeImpl() {
                return EnumerationDataProvider.loadIcons(context);
            }
        }.execute();
    }

    @Override
    public LinkedHashMap<String, ArrayList<String>> loadPortalIcons() {
        return new TransactionalExecuter<LinkedHashMap<String, ArrayList<String>>>() {
            @Override
            public LinkedHashMap<String, ArrayList<String>> executeImpl() {
                return EnumerationDataProvider.loadPortalIcons();
            }
        }.execute();
    }

    @Override
    public String uploadIcon(final PortalSiteContext context, final String serverPath, final String fileName) {
        return new TransactionalExecuter<String>() {
            @Override
            public String executeImpl() {
                return EnumerationDataProvider.uploadIcon(context, serverPath, fileName);
            }
        }.execute();
    }
    
    @Override
    public void saveCustomFieldsDataByContext(final PortalSiteContext context, final String customFieldsXML, final String typeId, 
            final JSPageWidgetEnum widgetEnum, final String[] changedCustomFieldIds) {
        new TransactionalExecuter<Void>() {
            @Override
            public Void executeImpl() {
                // Mirrors saveEnumerationDataByContext: the XML is saved here, and the changed
                // field ids go only to the post-process call that follows execute().
                CustomFieldsDataProvider.saveCustomFieldsDataByContext(context, customFieldsXML, typeId, widgetEnum);
                return null;
            }
          }.execute();
        // Executed only if the transactional save returned normally, and outside any
        // TransactionalExecuter.
        CustomFieldsDataProvider.saveCustomFieldsPostProcess(context, typeId, changedCustomFieldIds);
    }

    @Override
    public JSWorkRecordsConfig loadWorkRecordsConfigByContext(final PortalSiteContext context) {
        return new TransactionalExecuter<JSWorkRecordsConfig>() {
            @Override
            public JSWorkRecordsConfig executeImpl() {
                return EnumerationDataProvider.loadWorkRecordsConfigByContext(context);
            }
        }.execute();
    }
    
    @Override
    public JSWorkRecordsConfig saveWorkRecordsConfigByContext(final PortalSiteContext context, final JSWorkRecordsConfig config) {
        return new TransactionalExecuter<JSWorkRecordsConfig>() {
            @Override
            public JSWorkRecordsConfig executeImpl() {
                // The client receives the config object that the provider returns after saving,
                // not its own argument.
                return EnumerationDataProvider.saveWorkRecordsConfigByContext(context, config);
            }
        }.execute();
    }

    @Override
    public void startRefreshingDatabase(final PortalSiteContext context) {
        new TransactionalExecuter<Void>() {
            @Override
            public Void executeImpl() {
                // The refresh runs within a single TransactionalExecuter call, and nothing is
                // returned to the client.
                EnumerationDataProvider.refreshDatabase(context);
                return null;
            }
          }.execute();
        
    }

    @Override
    @NotNull
    public CustomFieldsDataAndTypes loadCustomFieldDataAndTypes(@Nullable final IScope scope, @NotNull final String url, @Nullable final JSPageWidgetEnum widgetEnum,
            final boolean isNewConfig) {
       // The field data and the field types are both fetched inside the same executeImpl(), so
       // they come from one TransactionalExecuter run.
       return new TransactionalExecuter<CustomFieldsDataAndTypes>() {
            
            @Override
            public CustomFieldsDataAndTypes executeImpl() {
                // getting fields data
                EnumGlobalData fields = CustomFieldsDataProvider.loadData(scope, url, widgetEnum, isNewConfig);

                // getting types
                ICustomFieldsService cfs = (ICustomFieldsService) PlatformContext.getPlatform().lookupService(ICustomFieldsService.class);
                // The service is looked up on every call, and the prototype passed to it comes
                // from the widget enum; for example, PlanCustomFields gives "Plan".
                Collection<ICustomFieldType> types = cfs.getCustomFieldTypesFor(getProtoForWidgetEnum(widgetEnum));
                // The types are converted to client objects first and then paired with the loaded
                // fields in CustomFieldsDataAndTypes.
                return new CustomFieldsDataAndTypes(convertTypes(types), fields);
            }

            // Copies only the name and type id of each type into a new list, in the collection's
            // iteration order; an empty collection gives an empty list.
            private List<ClientCustomFieldType> convertTypes(@NotNull Collection<ICustomFieldType> types) {
                List<ClientCustomFieldType> converted = new ArrayList<ClientCustomFieldType>();
                for (ICustomFieldType type : types) {
                    converted.add(new ClientCustomFieldType(type.getName(), type.getTypeId()));
                }
                return converted;
            }

            @NotNull
            private String getProtoForWidgetEnum(@Nullable JSPageWidgetEnum widgetEnum) {
                // Comparing enum constants with == is null-safe, so a null widgetEnum falls
                // through every test to the final branch.
                if (JSPageWidgetEnum.TestRunCustomFields == widgetEnum) {
                    return "TestRun";
                } else if (JSPageWidgetEnum.DocumentsCustomFields == widgetEnum) {
                    return "Module";
                } else if (JSPageWidgetEnum.PlanCustomFields == widgetEnum) {
                    return "Plan";
                } else {
                    // The default for a null widgetEnum and for every constant not named above.
                    return "WorkItem";
                }
            }
        }.execute();
    }
}
