package com.cydevia.alm.ui.server.wiki;

import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.tracker.internal.LanguagesConfiguration;
import com.cydevia.alm.tracker.model.ILanguageDefinition;
import com.cydevia.alm.tracker.web.internal.server.PDIConfigResolver;
import com.cydevia.alm.tracker.web.internal.server.TopicLayoutConfig;
import com.cydevia.alm.tracker.web.internal.server.TopicLayoutDataHandler;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.alm.ui.shared.wiki.WikiXMLEditorMacroData;
import com.cydevia.alm.ui.shared.wiki.autoassign.WikiAutoAssignData;
import com.cydevia.alm.ui.shared.wiki.languages.LanguageInfo;
import com.cydevia.alm.ui.shared.wiki.languages.LanguageTypeInfo;
import com.cydevia.alm.ui.shared.wiki.repositories.RepositoriesData;
import com.cydevia.alm.ui.shared.wiki.repositories.RepositoryInfo;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider.IExternalRepository;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider.IExternalRepositoryConfiguration;
import com.cydevia.platform.repository.external.IExternalRepositoryProviderRegistry;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.CustomFieldInfo;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class WikiDataServiceImpl extends RPCServlet implements WikiDataService {

    private static final Logger logger = Logger.getLogger(WikiDataServiceImpl.class);

    /**
     * These services are looked up once, when the class is initialised, and shared by all servlet
     * instances.
     */
    private static IDataService dataService = (IDataService)PlatformContext.getPlatform().lookupService(IDataService.class);
    private static IRepositoryConfigService configService = (IRepositoryConfigService)PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);

    /**
     * This is looked up per instance, unlike the static services above.
     */
    private IAdministrationPolicy administrationPolicy = (IAdministrationPolicy)PlatformContext.getPlatform().lookupService(IAdministrationPolicy.class);

    @Override
    public LanguageInfo saveLanguage(final PortalSiteContext context, final LanguageInfo data) {

        // Reading the configuration for update and saving it run inside one transaction.
        return new TransactionalExecuter<LanguageInfo>() {

            @Override
            public LanguageInfo executeImpl() {

                IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());

                LanguagesConfiguration configurationForUpdate = (LanguagesConfiguration)configService.getConfigurationForUpdate("com.cydevia.languages.config",
                        contextId);

                // When no languages configuration is stored for this context yet, a fresh one is
                // created and saved below.
                if (configurationForUpdate == null) {
                    configurationForUpdate = new LanguagesConfiguration(false);
                }

                String id = data.id;
                // For the default language only the label is stored. Any type configuration sent
                // with it is ignored.
                if (data.defaultLanguage) {
                    configurationForUpdate.setDefaultLanguageDefinitionLabel(data.label);
                } else {
                    ILanguageDefinition languageDefinition;
                    if (data.create) {
                        languageDefinition = new LanguagesConfiguration.Language();
                        configurationForUpdate.addLanguageDefinition(languageDefinition);
                        // The id generated for the new language is written back into data so the
                        // client can address the language in later saves.
                        data.id = languageDefinition.getId();
                    } else {
                        languageDefinition = configurationForUpdate.getLanguageDefinition(id);
                    }
                    languageDefinition.setLabel(data.label);

                    languageDefinition.setTypeDefinitions(transformTypeConfiguration(data.configuration));
                }
                saveLanguageConfiguration(contextId, configurationForUpdate);
                return data;
            }
        }.execute();
    }

    private Map<String, LanguagesConfiguration.Type> transformTypeConfiguration(ArrayList<LanguageTypeInfo> configuration) {
        // LinkedHashMap keeps type definitions in the order the client sent them.
        Map<String, LanguagesConfiguration.Type> result = new LinkedHashMap<>();
        // This removes entries marked as removed from the caller's list itself, so the
        // LanguageInfo sent back by saveLanguage no longer holds them either.
        for (Iterator<LanguageTypeInfo> iterator = configuration.iterator(); iterator.hasNext();) {
            LanguageTypeInfo languageTypeInfo = iterator.next();
            if (languageTypeInfo.isRemoved()) {
                iterator.remove();
            }
        }
        for (LanguageTypeInfo languageTypeInfo : configuration) {
            // A type with neither a title field nor a description field gets no map entry at all,
            // so it drops out of the saved configuration.
            if (languageTypeInfo.titleField == null && languageTypeInfo.descriptionField == null) {
                continue;
            }
            String titleField = languageTypeInfo.titleField != null ? languageTypeInfo.titleField.id : null;
            String descriptionField = languageTypeInfo.descriptionField != null ? languageTypeInfo.descriptionField.id : null;
            String key = languageTypeInfo.type != null ? languageTypeInfo.type.id : null;
            // The client's "_allTypes" pseudo type is stored under the null key, which
            // LinkedHashMap allows. If two entries resolve to the same key, the later one replaces
            // the earlier value but keeps the first one's position.
            if ("_allTypes".equals(key)) {
                key = null;
            }
            result.put(key, new LanguagesConfiguration.Type(titleField, descriptionField));

        }
        return result;
    }

    private void fillLanguageCustomFields(IContextId contextId, LanguagesConfiguration.Type type, LanguageTypeInfo typeInfo, IEnumOption typeOption) {
        // The same lookup fills either the title or the description slot. A null field id leaves
        // that slot as it was.
        transformLanguageCustomField(contextId, type.titleField, typeInfo, typeOption, true);
        transformLanguageCustomField(contextId, type.descriptionField, typeInfo, typeOption, false);
    }

    private void transformLanguageCustomField(IContextId contextId, String field, LanguageTypeInfo typeInfo, IEnumOption typeOption, boolean title) {
        if (field == null) {
            return;
        }
        ICustomField titleCustomField = dataService.getCustomFieldsService().getCustomField(field, "WorkItem", contextId, typeOption);
        // Only id, name and description are copied from the custom field. The other
        // CustomFieldInfo arguments are left null or false.
        CustomFieldInfo customFieldInfo = new CustomFieldInfo(titleCustomField.getId(), titleCustomField.getName(), titleCustomField.getDescription(), null, false, null, false);
        if (title) {
            typeInfo.titleField = customFieldInfo;
        } else {
            typeInfo.descriptionField = customFieldInfo;
        }
    }

    private RepositoriesData getRepositoriesData(IContextId contextId) {
        RepositoriesData data = new RepositoriesData();
        IExternalRepositoryConfiguration[] configurations = dataService.getExternalRepositoryProviderRegistry().getConfigurations(contextId);
        if (configurations != null) {
            for (IExternalRepositoryConfiguration repoConfiguration : configurations) {
                RepositoryInfo info = new RepositoryInfo();
                info.id = repoConfiguration.getId();
                info.name = repoConfiguration.getName();
                data.repositories.add(info);
            }
        }
        // An empty configuration array counts the same as none at all.
        data.configurationExists = configurations != null && configurations.length > 0;
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        return data;
    }

    private RepositoryInfo getRepositoryData(String id, boolean addBelow, IContextId contextId) {
        RepositoryInfo data = new RepositoryInfo();

        // The client may send the literal string "null" when no repository is selected. It is
        // treated like a real null, and the result then carries no id or name.
        if (id != null && !"null".equals(id)) {
            IExternalRepository repository = dataService.getExternalRepositoryProviderRegistry().getRepository(id, contextId);
            if (repository != null) {
                IExternalRepositoryConfiguration configuration = repository.getConfiguration();
                data.id = configuration.getId();
                data.name = configuration.getName();
                data.initializeFrom(configuration);
            }
        }

        data.addBelow = addBelow;
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        data.existConfiguration = existsConfiguration(contextId, "repositories.xml", ".cydevia/repositories/");

        // Provider templates are needed only when adding a new repository below an existing one.
        if (addBelow) {
            fillProviderTemplates(data, contextId);
        }
        return data;
    }

    private void fillProviderTemplates(RepositoryInfo parent, IContextId contextId) {
        List<IExternalRepositoryProvider> providers = dataService.getExternalRepositoryProviderRegistry().getProviders();
        IExternalRepositoryConfiguration[] configurations = dataService.getExternalRepositoryProviderRegistry().getConfigurations(contextId);
        if (configurations != null) {
            for (IExternalRepositoryConfiguration conf : configurations) {
                // The ids are collected first so the loop below can tell whether a default
                // configuration already exists.
                parent.existingConfigurations.add(conf.getId());
            }
        }

        for (IExternalRepositoryProvider provider : providers) {
            String providerId = provider.getProviderId();

            RepositoryInfo data = new RepositoryInfo();
            // Each provider's empty configuration serves as the form template for the client,
            // keyed by provider id.
            IExternalRepositoryConfiguration configuration = provider.createEmptyConfiguration();
            if ("default".equals(providerId)
                    && parent.existingConfigurations.contains("default")) {
                // no template for the default provider while a default configuration exists
                continue;
            }
            data.initializeFrom(configuration);
            parent.providerTemplates.put(providerId, data);
        }
    }

    @Override
    public WikiResultData saveRepository(final RepositoryInfo repositoryData, final String projectId) {
        return new TransactionalExecuter<WikiResultData>() {

            @Override
            public WikiResultData executeImpl() {
                return saveRepository2(repositoryData, projectId);
            }
        }.execute();
    }

    @Override
    public RepositoriesData removeRepository(final String id, final String projectId) {
        return new TransactionalExecuter<RepositoriesData>() {

            @Override
            public RepositoriesData executeImpl() {
                return removeRepository2(id, projectId);
            }
        }.execute();
    }

    protected RepositoriesData removeRepository2(String id, String projectId) {
        IContextId contextId = getContextId(projectId);
        IExternalRepositoryProviderRegistry providerRegistry = dataService.getExternalRepositoryProviderRegistry();
        IExternalRepositoryConfiguration[] configurations = providerRegistry.getConfigurations(contextId);
        // The array is copied into an ArrayList because the fixed-size list from Arrays.asList
        // would reject iterator.remove(). Every configuration with a matching id is removed, not
        // only the first.
        ArrayList<IExternalRepositoryConfiguration> confs = new ArrayList<IExternalRepositoryProvider.IExternalRepositoryConfiguration>(Arrays.asList(configurations));
        Iterator<IExternalRepositoryConfiguration> iterator = confs.iterator();
        while (iterator.hasNext()) {
            IExternalRepositoryConfiguration conf = iterator.next();
            if (id.equals(conf.getId())) {
                iterator.remove();
            }
        }
        saveRepoConfigurations(contextId, providerRegistry, confs.toArray(new IExternalRepositoryConfiguration[confs.size()]));
        return getRepositoriesData(contextId);
    }

    @Override
    public RepositoriesData moveRepository(final String id, final String projectId, final boolean up) {
        return new TransactionalExecuter<RepositoriesData>() {

            @Override
            public RepositoriesData executeImpl() {
                return moveRepository2(id, projectId, up);
            }
        }.execute();
    }

    protected RepositoriesData moveRepository2(String id, String projectId, boolean up) {
        IContextId contextId = getContextId(projectId);
        IExternalRepositoryProviderRegistry providerRegistry = dataService.getExternalRepositoryProviderRegistry();
        IExternalRepositoryConfiguration[] configurations = providerRegistry.getConfigurations(contextId);
        // This copy lets the swap reorder elements without touching the registry's array until it
        // is saved.
        LinkedList<IExternalRepositoryConfiguration> confs = new LinkedList<IExternalRepositoryProvider.IExternalRepositoryConfiguration>(Arrays.asList(configurations));
        for (IExternalRepositoryConfiguration conf : confs) {
            if (id.equals(conf.getId())) {
                // indexOf finds the first element equal to conf. The swap exchanges it with its
                // neighbour: up moves it toward index 0, down toward the end. The loop breaks
                // right after, so only one move happens per call.
                int currentIndex = confs.indexOf(conf);
                Collections.swap(confs, currentIndex, up ? currentIndex - 1 : currentIndex + 1);
                break;
            }
        }
        saveRepoConfigurations(contextId, providerRegistry, confs.toArray(new IExternalRepositoryConfiguration[confs.size()]));
        return getRepositoriesData(contextId);
    }

    private WikiResultData saveRepository2(RepositoryInfo repositoryData, String projectId) {
        IContextId contextId = getContextId(projectId);
        IExternalRepositoryProviderRegistry providerRegistry = dataService.getExternalRepositoryProviderRegistry();
        IExternalRepositoryConfiguration[] configurations = providerRegistry.getConfigurations(contextId);

        IExternalRepositoryConfiguration configuration = null;
        if (repositoryData.addBelow) {
            String providerId = repositoryData.values.get("providerId");
            IExternalRepositoryProvider provider = providerRegistry.getProvider(providerId);
            configuration = provider.createEmptyConfiguration();
            repositoryData.persistTo(configuration);
            // Arrays.asList returns a fixed-size view, so newCons is only read here. Insertion
            // happens on the copy made below.
            List<IExternalRepositoryConfiguration> newCons = configurations == null ? new ArrayList<IExternalRepositoryConfiguration>() : Arrays.asList(configurations);
            // This finds the position of the reference configuration, repositoryData.id, and
            // inserts the new one right after it. For example, with [a, b, c] and reference b,
            // refI goes from 1 to 2 and the result is [a, b, new, c]. With reference c, refI
            // becomes 3, which equals the size, so the new one is appended. If no id matches, refI
            // stays 0 and the new configuration lands at index 1. If the list is empty, it is
            // appended as the only entry.
            int refI = 0;
            for (int i = 0; i < newCons.size(); i++) {
                IExternalRepositoryConfiguration conf = newCons.get(i);
                if (conf.getId().equals(repositoryData.id)) {
                    refI = i;
                    break;
                }
            }
            // This is a resizable copy, so add(index, ...) works and the registry's array is left
            // untouched until it is saved.
            ArrayList<IExternalRepositoryConfiguration> newCons2 = new ArrayList<IExternalRepositoryConfiguration>(newCons);
            refI++;
            if (refI >= newCons2.size()) {
                newCons2.add(configuration);
            } else {
                newCons2.add(refI, configuration);
            }
            saveRepoConfigurations(contextId, providerRegistry, newCons2.toArray(new IExternalRepositoryConfiguration[newCons2.size()]));
        } else {
            // persistTo writes into the configuration object held in the registry's array, and the
            // whole array is then saved back in its existing order. The save runs once for each
            // matching id.
            for (IExternalRepositoryConfiguration repoConfiguration : configurations) {
                if (repositoryData.id.equals(repoConfiguration.getId())) {
                    configuration = repoConfiguration;
                    repositoryData.persistTo(configuration);
                    saveRepoConfigurations(contextId, providerRegistry, configurations);
                }
            }
        }
        WikiResultData result = new WikiResultData();
        result.message = CONFIGURATION_HAS_BEEN_SAVED;

        RepositoryInfo returnData = new RepositoryInfo();
        // The response is built from the configuration after persistTo, so the client gets back
        // what was stored rather than what it sent.
        returnData.id = configuration.getId();
        returnData.name = configuration.getName();
        returnData.initializeFrom(configuration);
        returnData.hasModifyPermission = administrationPolicy.canModify(contextId);
        // Configuration is reported as existing because a save has just happened.
        returnData.existConfiguration = true;
        result.resultData = returnData;
        return result;
    }

    private void saveRepoConfigurations(IContextId contextId, IExternalRepositoryProviderRegistry providerRegistry, IExternalRepositoryConfiguration[] configurations) {
        // Only the array passed in is persisted, so its order becomes the stored order of
        // repositories.
        providerRegistry.setConfigurations(configurations, contextId);
    }

    protected void fillMacroDataForXMLEditor(PortalSiteContext context, WikiMacro macro) {
        // The first anonymous macro parameter selects which configuration editor to fill. Without
        // one, no branch matches and macro.data is left unchanged.
        String configurationType = macro.parseParametersAsAnnonymous() != null ? macro.parseParametersAsAnnonymous()[0] : null;

        boolean isFormLayout = "form-layout".equals(configurationType);
        boolean isLinkedMenu = "create-linked-menu".equals(configurationType);
        boolean isLinkingMenu = "create-linking-menu".equals(configurationType);
        boolean isTopics = "topics".equals(configurationType);

        if (isFormLayout || isLinkedMenu || isLinkingMenu) {
            String hatId = macro.parseParametersAsNamed().get("view");
            String wiType = macro.parseParametersAsNamed().get("type");
            String projectId = macro.parseParametersAsNamed().get("project");
            IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());

            // The literal "null" from the macro parameters means no work item type.
            if ("null".equals(wiType)) {
                wiType = null;
            }

            if (isFormLayout) {
                macro.data = getWikiFormLayoutMacroData(hatId, wiType, projectId, contextId);
            } else {
                macro.data = getWikiLinkMenuMacroData(hatId, wiType, projectId, contextId, isLinkedMenu);
            }
        } else if ("notification-layouts".equals(configurationType)) {
            fillMacroDataForNotificationLayouts(macro, configurationType);
        } else if ("scheduler".equals(configurationType)) {
            macro.data = getWikiSchedulerMacroData();
        } else if ("oslc-semantics".equals(configurationType)) {
            macro.data = getWikiOslcSemanticsMacroData();
        } else if ("oslc-mapping".equals(configurationType)) {
            IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
            macro.data = getWikiOslcMappingMacroData(contextId);
        } else if ("resource-traceability".equals(configurationType)) {
            IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
            macro.data = getWikiResourcetraceabilityMacroData(contextId);
        } else if ("languages".equals(configurationType)) {
            IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
            macro.data = getLanguagesMacroData(contextId);
        } else if ("defaultProjectFavoritesShortcuts".equals(configurationType)) {
            IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
            macro.data = getWikiDefaultProjectFavoritesShortcutsMacroData(contextId);
        } else if ("defaultGroupFavoritesShortcuts".equals(configurationType)) {
            macro.data = getWikiDefaultGroupFavoritesShortcutsMacroData();
        } else if (isTopics) {
            String hatId = macro.parseParametersAsNamed().get("view");
            String projectId = macro.parseParametersAsNamed().get("project");
            IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
            macro.data = getWikiTopicsMacroData(hatId, projectId, contextId);
        }
    }

    private WikiMacro.Data getWikiTopicsMacroData(String hatId, String projectId, IContextId contextId) {
        WikiXMLEditorMacroData data = new WikiXMLEditorMacroData();
        data.type = "topics";
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        String fileName = "topics.xml";
        // Only the view id and context locate topics.xml, and no work item type is passed. A null
        // layout leaves data.xml unset.
        TopicLayoutConfig layout = PDIConfigResolver.resolveComplexPortalConfig(hatId, null, contextId, fileName, new TopicLayoutDataHandler());
        if (layout != null) {
            data.xml = layout.xmlContent;
        }
        fillCommonHatData(data, hatId, null, projectId, contextId, fileName);
        return data;
    }

    protected void fillMacroDataForNotificationLayouts(WikiMacro macro, String configurationType) {
        String filename = macro.parseParametersAsNamed().get("filename");
        WikiXMLEditorMacroData data = new WikiXMLEditorMacroData();
        data.params = new LinkedHashMap<String, String>();

        String wiType = macro.parseParametersAsNamed().get("wiType");
        // Both an empty string and "null" mean no type. The type then drops out of the file name:
        // wiType "t" with filename "f" gives ".cydevia/notifications/layout/t-f.xml", while no
        // type gives ".cydevia/notifications/layout/f.xml".
        wiType = !"".equals(wiType) && !"null".equals(wiType) ? wiType : null;
        data.params.put("type", wiType);

        data.type = configurationType;
        data.pathToRepo = new StringBuilder(".cydevia/notifications/layout/").append((wiType == null ? filename : wiType + "-" + filename)).append(".xml").toString();
        String project = macro.parseParametersAsNamed().get("project");
        data.projectId = "null".equals(project) ? null : project;
        data.filename = filename;
        // Modify permission is checked against a null context here, not against the project named
        // by the macro.
        data.hasModifyPermission = administrationPolicy.canModify(null);
        // The editor data is taken from saveXML's result, so existConfiguration reflects what that
        // call reports.
        WikiXMLEditorMacroData result = (WikiXMLEditorMacroData)saveXML(data).resultData;
        // The info message tells project-level and global editing apart, based on whether a
        // project was given.
        if (result.existConfiguration) {
            result.infoMessage = data.projectId != null ? Localization.getString("administration.editProjectConfig")
                    : Localization.getString("administration.editingExistingConfiguration");
        }
        macro.data = result;
    }

    @Override
    public WikiAutoAssignData saveAutoAssign(final String xml, int ruleIndex, final String projectId) {
        return new TransactionalExecuter<WikiAutoAssignData>() {

            @Override
            public WikiAutoAssignData executeImpl() {
                // A failed save is only logged. The data is still reloaded and returned, so the
                // client sees whatever configuration is currently stored.
                try {
                    saveXMLToRepo(xml, null, "com.cydevia.alm.tracker.autoassignment", getContextId(projectId));
                } catch (Exception e) {
                    logger.error("Unable to save autoassignment configuration", e);
                }
                // The context id is resolved again from projectId, and the rule index selects
                // which rule the client shows.
                return getAutoAssignData(getContextId(projectId), ruleIndex, false);
            }
        }.execute();
    }

}
