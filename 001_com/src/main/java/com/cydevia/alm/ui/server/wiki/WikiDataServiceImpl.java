package com.cydevia.alm.ui.server.wiki;
import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.LanguagesConfiguration;
import com.cydevia.alm.tracker.model.ILanguageDefinition;
import com.cydevia.alm.tracker.model.ILanguageDefinitionsProvider;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.server.testing.TestingDataServiceImpl;
import com.cydevia.alm.ui.shared.wiki.ActivationData;
import com.cydevia.alm.ui.shared.wiki.WikiData;
import com.cydevia.alm.ui.shared.wiki.languages.LanguageInfo;
import com.cydevia.alm.ui.shared.wiki.languages.LanguageTypeInfo;
import com.cydevia.alm.ui.shared.wiki.repositories.RepositoryInfo;
import com.cydevia.alm.ui.shared.wiki.repositories.resourcetraceability.RtExecutionMacroData;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.persistence.ICalculatedFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.CustomFieldInfo;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.portal.shared.wiki.WikiNode;
import com.cydevia.portal.shared.wiki.WikiPage;
import com.cydevia.portal.shared.wiki.WikiParser;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.siemens.polarion.rt.communication.RtServerAccessor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WikiDataServiceImpl extends RPCServlet implements WikiDataService {

    public interface WikiStorageAccessor {

        String loadPageContent(String location, String name, String type);

        void savePageContent(String location, String name, String type, @Nullable String content,
                String author);

        void updateWikiPageTitle(@Nullable String location, @Nullable String name,
                @NotNull String title, @Nullable String type);
    }

    private static final String DEFAULT_GROUP_FAVORITES_SHORTCUTS = "defaultGroupFavoritesShortcuts";
    private static final String DEFAULT_PROJECT_FAVORITES_SHORTCUTS = "defaultProjectFavoritesShortcuts";
    private static final String LANGUAGES = "languages";

    private static final String NOTIFICATION_LAYOUTS = "notification-layouts";

    private static final String NOTIFICATIONS_LAYOUT_PATH = ".cydevia/notifications/layout/";

    private static final String DEFAULT_TEMPLATE_CONTENT = "THIS PAGE HAS NO CONTENT YET.\n\nYOU CAN CREATE AND SAVE CONTENT NOW USING THIS EDITOR";

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger
            .getLogger(WikiDataServiceImpl.class);

    private static IDataService dataService = (IDataService) PlatformContext
            .getPlatform().lookupService(IDataService.class);
    private static INotificationEventHandler eventHandler = (INotificationEventHandler) PlatformContext
            .getPlatform().lookupService(INotificationEventHandler.class);
    private static ITrackerService trackerService = (ITrackerService) PlatformContext
            .getPlatform().lookupService(ITrackerService.class);
    private static IRepositoryConfigService configService = (IRepositoryConfigService) PlatformContext
            .getPlatform().lookupService(IRepositoryConfigService.class);
    private static IRepositoryService repoService = (IRepositoryService) PlatformContext
            .getPlatform().lookupService(IRepositoryService.class);
    private static final ILocation CONFIG_REPO_LOCATION = Location
            .getLocationWithRepository("default", "/");
    private static IContextService contextService = (IContextService) PlatformContext
            .getPlatform().lookupService(IContextService.class);
    private static ICalculatedFieldsService calcFieldsService = (ICalculatedFieldsService) PlatformContext
            .getPlatform().lookupService(ICalculatedFieldsService.class);
    private static IJobSchedulerService schedulerService = (IJobSchedulerService) PlatformContext
            .getPlatform().lookupService(IJobSchedulerService.class);
    private IAdministrationPolicy administrationPolicy = (IAdministrationPolicy) PlatformContext
            .getPlatform().lookupService(IAdministrationPolicy.class);
    public static WikiStorageAccessor wikiStorageAccessor;

    @Override
    public WikiData getWikiData(String path, final PortalSiteContext context, LinkedHashMap<String, String> parameters) {
        WikiData data = new WikiData();
        // Load from templates folder
        String wikiSource = "";
        File templatesFolder = new File(BundleHelper.getPath("com.cydevia.alm.ui",
                "webapp/templates"));
        File template = new File(BundleHelper.getPath("com.cydevia.alm.ui",
                "webapp/templates/" + path));
        // Rejects any requested path that leads outside webapp/templates, for example "../x", by
        // reporting it as a missing file wrapped in a RuntimeException.
        try {
            if (!isInsideFolder(templatesFolder, template)) {
                throw new RuntimeException(new FileNotFoundException(path));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        InputStream templateStream = null;
        try {
            templateStream = new FileInputStream(template);
            try {
                byte[] suckStreamThenClose = StreamUtils
                        .suckStreamThenClose(templateStream);
                // Templates are always decoded as UTF-8. The read helper closes the stream itself,
                // so there is no finally block here.
                wikiSource = new String(suckStreamThenClose, "UTF-8");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }

        // Parameters are substituted into the raw text before parsing, so a substituted value can
        // itself add wiki markup or macros.
        wikiSource = applyParams(wikiSource, parameters);
        WikiParser parser = new WikiParser(wikiSource);
        WikiPage page = parser.parse();
        // Visits every node and returns true so traversal goes on into children. Only WikiMacro
        // nodes get data attached.
        page.accept(new WikiNode.IVisitor() {
            @Override
            public boolean visit(WikiNode node) {
                if (node instanceof WikiMacro) {
                    fillMacroData(context, node);
                }
                return true;
            }
        });
        data.page = page;

        return data;
    }

    /**
     * Resolves both paths canonically before comparing, so ".." segments and symbolic links cannot
     * make a path look inside the folder when it is not. Throws IOException when canonicalization
     * fails.
     */
    private static boolean isInsideFolder(@NotNull File folder, @NotNull File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Appends the separator so a sibling folder that only shares the name prefix, such as
        // "templates2" next to "templates", does not pass as inside.
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Attaches server-side data to a macro node according to its name. Unknown names are left
     * without data. Callers must pass a node that is a WikiMacro, because the cast below is
     * unchecked.
     */
    protected void fillMacroData(@NotNull PortalSiteContext context, @NotNull WikiNode node) {
        WikiMacro macro = (WikiMacro) node;
        switch (macro.getName()) {
        case "autoassignment-detail":
        case "autoassignment-form": {
            int ruleIndex = -1;
            boolean addBelow = false;
            // With no parameters, ruleIndex stays -1 and addBelow stays false. A non-numeric first
            // parameter makes parseInt throw NumberFormatException.
            if (macro.getUnparsedParameters() != null
                    && !"".equals(macro.getUnparsedParameters())) {
                String[] parseParametersAsAnnonymous = macro
                        .parseParametersAsAnnonymous();
                ruleIndex = Integer.parseInt(parseParametersAsAnnonymous[0]);
                // The second positional parameter is optional. Anything other than "true"
                // (ignoring case) counts as false.
                addBelow = parseParametersAsAnnonymous.length > 1 ? Boolean
                        .parseBoolean(parseParametersAsAnnonymous[1]) : false;
            }
            macro.data = getAutoAssignData(PObjectDataProvider.scopeToContextId(context.getScope()),
                    ruleIndex, addBelow);
            break;
        }
        case "repositories":
            macro.data = getRepositoriesData(PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        case "repository": {
            String id = null;
            boolean addUnder = false;
            // With no parameters, id stays null and addUnder stays false.
            if (macro.getUnparsedParameters() != null
                    && !"".equals(macro.getUnparsedParameters())) {
                String[] parseParametersAsAnnonymous = macro
                        .parseParametersAsAnnonymous();
                id = parseParametersAsAnnonymous[0];
                addUnder = parseParametersAsAnnonymous.length > 1 ? Boolean
                        .parseBoolean(parseParametersAsAnnonymous[1]) : false;
            }
            RepositoryInfo repositoryData = getRepositoryData(id, addUnder, PObjectDataProvider.scopeToContextId(context.getScope()));
            macro.data = repositoryData;
            break;
        }
        case "ldap-sync":
            macro.data = getLdapSyncData();
            break;
        case "scheduler-start-stop":
            macro.data = getSchedulerStateData();
            break;
        case "xmleditor":
            fillMacroDataForXMLEditor(context, macro);
            break;
        case "newreadonlyfields":
            macro.data = getWikiNewFormMacroData(context);
            break;
        case "newformfilter":
            macro.data = getWikiNewFormMacroData(context);
            break;
        case "new-linking-menu":
            macro.data = getWikiNewFormMacroData(context);
            break;
        case "new-linked-menu":
            macro.data = getWikiNewFormMacroData(context);
            break;
        case "newformlayout":
            macro.data = getWikiNewFormMacroData(context);
            break;
        case "formfilter":
        case "readonlyfields":
            // These macros need at least one positional parameter. Without one, indexing [0]
            // fails. The "type" named parameter may be absent and is then null.
            String hatId = macro.parseParametersAsAnnonymous()[0];
            String wiType = macro.parseParametersAsNamed().get("type");
            if ("formfilter".equals(macro.getName())) {
                macro.data = getWikiFormFilterMacroData(hatId, wiType, PObjectDataProvider.scopeToContextId(context.getScope()));
            } else {
                macro.data = getWikiReadOnlyFieldsMacroData(hatId, wiType, PObjectDataProvider.scopeToContextId(context.getScope()));
            }
            break;
        case "calculated-fields-form":
            macro.data = getWikiCalculatedFieldsFormMacroData(PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        case "recalc-fields":
            macro.data = getWikiCalculatedFieldsFormMacroData(PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        case "calculated-fields-detail":
            String wiName = macro.parseParametersAsAnnonymous()[0];
            String type = macro.parseParametersAsNamed().get("type");
            // The literal text "null" is treated the same as a missing type.
            type = type == null || "null".equals(type) ? null : type;
            macro.data = getWikiCalculatedFieldDetailMacroData(wiName, type, PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        case "planning":
            macro.data = getWikiPlanningMacroData(PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        case "linking":
            macro.data = getWikiLinkingMacroData(PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        case "configuration":
            String configurationType = macro.parseParametersAsAnnonymous()[0];
            Map<String, String> params = macro.parseParametersAsNamed();
            macro.data = getWikiConfigurationMacroData(configurationType, context, params);
            break;
        case "autocreate":
            macro.data = getWikiAutocreateMacroData(PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        case "notifications":
            macro.data = getWikiNotificationMacroData(PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        case "notification-settings":
            macro.data = getWikiNotificationSettingsMacroData(PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        case "notification-layouts":
            macro.data = getNotificationLayoutsData(PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        case "reactivate-cydevia":
            ActivationData activationData = new ActivationData();
            activationData.activationUrl = getActivationLink();
            macro.data = activationData;
            break;
        case "testing-configuration":
            macro.data = new TestingDataServiceImpl().getWikiTestingConfigurationMacroData(
                PObjectDataProvider.scopeToContextId(context.getScope())
            );
            break;
        case "newtopics":
            macro.data = getWikiNewTopicsData(context);
            break;
        case "newlanguage":
            macro.data = getWikiNewLanguageMacroData(context);
            break;
        case "language": {
            // The flags come from named parameters. A missing "create" or "default" parses as
            // false.
            String id = macro.parseParametersAsAnnonymous()[0];
            String label = macro.parseParametersAsNamed().get("label");
            boolean isCreate = Boolean.parseBoolean(macro.parseParametersAsNamed().get("create"));
            boolean isDefault = Boolean.parseBoolean(macro.parseParametersAsNamed().get("default"));
            macro.data = getWikiLanguageMacroData(context, id, label, isCreate, isDefault);
            break;
        }
        case "executeRTConfigurationButton":
            macro.data = new RtExecutionMacroData(context.getScope().getProjectId(),
                    RtServerAccessor.get().isConfigured());
            break;
        case "user-account-vault":
            macro.data = getUserAccountVaultMacroData();
            break;
        default:
            break;
        }
    }

    /**
     * Builds two lists. "configuration" holds the saved per-type settings of the chosen language
     * and is filled only when editing an existing language whose languages.xml is present in this
     * context. "availableConfiguration" holds one entry per work item type plus a leading
     * all-types entry, each listing the candidate custom fields.
     */
    private WikiMacro.Data getWikiLanguageMacroData(final PortalSiteContext context, String id, String label,
            boolean isCreate, boolean isDefault) {
        LanguageInfo data = new LanguageInfo();
        IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
        ILanguageDefinitionsProvider languageDefinitionProvider = getLanguageDefinitionProvider(contextId);

        ILanguageDefinition languageDefinition = null;
        // When creating, no definition is looked up, so languageDefinition stays null and id is
        // reported as null.
        if (!isCreate) {
            if (isDefault) {
                data.defaultLanguage = true;
                languageDefinition = languageDefinitionProvider.getDefaultLanguageDefinition();
            } else {
                languageDefinition = languageDefinitionProvider.getLanguageDefinition(id);
            }
        }
        // The default-language label is used unless a create call supplies a non-default label, or
        // an edit call finds a definition whose label can be used.
        String dataLabel = Localization.getString("definition.defaultLanguage");
        if (isCreate) {
            if (!isDefault) {
                dataLabel = label;
            }
        } else if (languageDefinition != null) {
            dataLabel = languageDefinition.getLabel();
        }
        data.label = dataLabel;
        data.id = !isCreate && languageDefinition != null ? languageDefinition.getId() : null;
        data.defaultLanguage = isDefault;
        data.create = isCreate;

        boolean existInContext = existsConfiguration(contextId, "languages.xml", ".cydevia/portal/");
        // Creating a language never counts as having an existing configuration, even when the file
        // exists in this context.
        data.existConfiguration = !isCreate && existInContext;

        data.hasModifyPermission = administrationPolicy.canModify(contextId);

        IEnumeration typeEnum = dataService.getEnumerationForKey("WorkItem", "type", contextId);
        if (languageDefinition != null) {
            if (data.existConfiguration) {
                Map<String, LanguagesConfiguration.Type> typeDefinitions = languageDefinition.getTypeDefinitions();
                for (String typeId : typeDefinitions.keySet()) {
                    final LanguagesConfiguration.Type type = typeDefinitions.get(typeId);

                    LanguageTypeInfo typeInfo = new LanguageTypeInfo();
                    IEnumOption typeOption = null;
                    // A null type id stands for the all-types entry, shown with the "_allTypes"
                    // pseudo type.
                    if (typeId != null) {
                        typeOption = typeEnum.wrapOption(typeId);
                        JSEnumOption jsType = AbstractTransformer.transformEnumValueToJS(typeOption);
                        typeInfo.type = (JSTypeOption) jsType;
                    } else {
                        typeInfo.type = new JSTypeOption("_allTypes",
                                Localization.getString("definition.allTypes"), null);
                    }

                    fillLanguageCustomFields(contextId, type, typeInfo, typeOption);

                    if (data.configuration == null) {
                        data.configuration = new ArrayList<>();
                    }
                    data.configuration.add(typeInfo);
                }
            }
        }

        List allOptions = new ArrayList(typeEnum.getAllOptions());
        // The null placed first stands for the all-types entry, so availableConfiguration always
        // begins with it and then follows the enumeration order.
        allOptions.add(0, null);
        for (ITypeOpt type: (List<ITypeOpt>)allOptions) {
            LanguageTypeInfo typeInfo = new LanguageTypeInfo();
            if (type != null) {
                JSEnumOption jsType = AbstractTransformer.transformEnumValueToJS(type);
                typeInfo.type = (JSTypeOption) jsType;
            } else {
                typeInfo.type = new JSTypeOption("_allTypes",
                        Localization.getString("definition.allTypes"), null);
            }
            // Fields defined for all types are always included. For a concrete type, its
            // type-specific fields are added to the same collection, so an id can appear twice.
            Collection<ICustomField> definedCustomFields = dataService.getCustomFieldsService().getDefinedCustomFields("WorkItem", contextId, null);
            if (type != null) {
                definedCustomFields.addAll(dataService.getCustomFieldsService().getDefinedCustomFields("WorkItem", contextId, type));
            }
            for (Object element : definedCustomFields) {
                ICustomField customField = (ICustomField)element;
                // Only primitive fields count. String fields become title candidates and Text
                // fields become description candidates. All other types are skipped.
                if (customField.getType() instanceof IPrimitiveType) {
                    IPrimitiveType primitiveType = (IPrimitiveType) customField.getType();
                    String typeName = primitiveType.getTypeName();
                    if ("java.lang.String".equals(typeName)) {
                        // Removing before adding keeps one entry per field id, and the later
                        // occurrence wins. Type-specific fields come after the global ones, so
                        // they take precedence.
                        removeAvailableField(typeInfo.availableTitleFields, customField.getId());
                        typeInfo.availableTitleFields.add(new CustomFieldInfo(
                                customField.getId(),
                                customField.getName(),
                                customField.getDescription(),
                                null,
                                false,
                                null,
                                false));
                    } else if ("com.cydevia.core.util.types.Text".equals(typeName)) {
                        removeAvailableField(typeInfo.availableDescriptionFields, customField.getId());
                        typeInfo.availableDescriptionFields.add(new CustomFieldInfo(
                                customField.getId(),
                                customField.getName(),
                                customField.getDescription(),
                                null,
                                false,
                                null,
                                false));
                    }
                }
            }
            if (data.availableConfiguration == null) {
                data.availableConfiguration = new ArrayList<>();
            }
            data.availableConfiguration.add(typeInfo);
        }
        return data;
    }

    /**
     * Removes every entry whose id equals the given id. Entries must have a non-null id, or the
     * equals call fails.
     */
    private void removeAvailableField(ArrayList<CustomFieldInfo> availableFields, String id) {
        for (Iterator iterator = availableFields.iterator(); iterator.hasNext();) {
            CustomFieldInfo customFieldInfo = (CustomFieldInfo) iterator.next();
            if (customFieldInfo.id.equals(id)) {
                iterator.remove();
            }
        }
    }

    /**
     * Outside a project, the global provider is used. Inside a project whose provider is global, a
     * fresh LanguagesConfiguration(false) is used instead. A project with no provider yields null,
     * and the caller then fails when it dereferences it.
     */
    private LanguagesConfiguration getLanguageDefinitionProvider(IContextId contextId) {
        IProject project = trackerService.getProjectsService().getProjectForContextId(contextId);
        ITrackerProject trackerProject = null;
        ILanguageDefinitionsProvider languageDefinitionProvider = null;
        if (project != null) {
            trackerProject = trackerService.getTrackerProject(project);
            languageDefinitionProvider = trackerProject.getLanguageDefinitionsProvider();
            if (languageDefinitionProvider != null && languageDefinitionProvider.isGlobal()) {
                languageDefinitionProvider = new LanguagesConfiguration(false);
            }
        } else {
            languageDefinitionProvider = trackerService.getGlobalLanguageDefinitionsProvider();
        }
        // The cast assumes every provider returned here is a LanguagesConfiguration. Any other
        // implementation causes a ClassCastException.
        return (LanguagesConfiguration) languageDefinitionProvider;
    }
}
