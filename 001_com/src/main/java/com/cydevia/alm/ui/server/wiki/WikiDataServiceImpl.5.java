package com.cydevia.alm.ui.server.wiki;
import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.oslc.internal.configuration.OslcMappingConfigurationDataHandler;
import com.cydevia.alm.oslc.internal.configuration.OslcSemanticConfigDataHandler;
import com.cydevia.alm.projects.web.server.HatService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.web.internal.server.CreateLinkWIMenuDatahandler;
import com.cydevia.alm.tracker.web.internal.server.FiltersDataHandler;
import com.cydevia.alm.tracker.web.internal.server.LayoutDataHandler;
import com.cydevia.alm.tracker.web.internal.server.PDIConfigResolver;
import com.cydevia.alm.tracker.web.internal.server.PDIDataHandler;
import com.cydevia.alm.tracker.web.internal.server.ReadOnlyFieldsDataHandler;
import com.cydevia.alm.tracker.web.internal.server.TopicLayoutDataHandler;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.server.wiki.macro.configuration.WorkflowConfigurationHandler;
import com.cydevia.alm.ui.shared.wiki.WikiConfigurationMacroData;
import com.cydevia.alm.ui.shared.wiki.WikiNewFormMacroData;
import com.cydevia.alm.ui.shared.wiki.WikiNewLanguageMacroData;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.alm.ui.shared.wiki.WikiXMLEditorMacroData;
import com.cydevia.alm.ui.shared.wiki.notifications.NotificationsMacroData;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.internal.config.AbstractXStreamDataHandler;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class WikiDataServiceImpl extends RPCServlet implements WikiDataService {
    private static final Logger logger = Logger.getLogger(WikiDataServiceImpl.class);
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static IRepositoryConfigService configService = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
    private static IRepositoryService repoService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
    private static final ILocation CONFIG_REPO_LOCATION = Location.getLocationWithRepository("default", "/");
    private IAdministrationPolicy administrationPolicy = (IAdministrationPolicy) PlatformContext.getPlatform().lookupService(IAdministrationPolicy.class);

    protected WikiMacro.Data getWikiNewLanguageMacroData(PortalSiteContext context) {
        IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
        WikiNewLanguageMacroData data = new WikiNewLanguageMacroData();
        data.labels = new ArrayList<>();
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        return data;
    }

    protected WikiMacro.Data getWikiNewTopicsData(PortalSiteContext context) {
        IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
        WikiNewFormMacroData data = new WikiNewFormMacroData();
        data.hats = HatService.getAllDefinedHats(contextId);
        data.hasModifyPermission = administrationPolicy.canModify(null);
        return data;
    }

    @Override
    public WikiResultData saveFormFilter(final String hatId, final String typeId, final String projectId, final String xml) {
        return new TransactionalExecuter<WikiResultData>() {
            @Override
            public WikiResultData executeImpl() {
                if (xml != null) {
                    // wrap the filter body into the form filter root element
                    String xml2 = "<formFilter xmlns=\"http://vendor.example/schema/WorkItems/FormFilter\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://vendor.example/schema/WorkItems/FormFilter\">\r\n";
                    xml2 = xml2 + xml;
                    xml2 = xml2 + "\r\n</formFilter>";
                    PDIConfigResolver.saveComplexConfig(hatId, "null".equals(typeId) ? null : typeId,
                            projectId != null ? trackerService.getTrackerProject(projectId).getContextId() : ContextId.getGlobalContextId("default"),
                            "/tracker/", "form-filter.xml", xml2, new FiltersDataHandler());
                }
                IContextId contextId = projectId != null ? trackerService.getTrackerProject(projectId).getContextId() : ContextId.getGlobalContextId("default");
                WikiResultData resultData = new WikiResultData();
                resultData.resultData = getWikiFormFilterMacroData(hatId, typeId, contextId);
                resultData.message = WikiDataService.CONFIGURATION_HAS_BEEN_SAVED;
                return resultData;
            }
        }.execute();
    }

    @Override
    public WikiResultData saveReadOnlyFields(final String hatId, final String typeId, final String projectId, final String xml) {
        return new TransactionalExecuter<WikiResultData>() {
            @Override
            public WikiResultData executeImpl() {
                if (xml != null) {
                    PDIConfigResolver.saveComplexConfig(hatId, "null".equals(typeId) ? null : typeId,
                            projectId != null ? trackerService.getTrackerProject(projectId).getContextId() : ContextId.getGlobalContextId("default"),
                            "/tracker/", "read-only-fields.xml", xml, new ReadOnlyFieldsDataHandler());
                }
                IContextId contextId = projectId != null ? trackerService.getTrackerProject(projectId).getContextId() : ContextId.getGlobalContextId("default");
                WikiResultData resultData = new WikiResultData();
                resultData.resultData = getWikiReadOnlyFieldsMacroData(hatId, typeId, contextId);
                resultData.message = WikiDataService.CONFIGURATION_HAS_BEEN_SAVED;
                return resultData;
            }
        }.execute();
    }

    @Override
    public WikiResultData saveXML(final WikiXMLEditorMacroData data) {
        return new TransactionalExecuter<WikiResultData>() {
            @Override
            public WikiResultData executeImpl() {
                return saveXMLImpl(data);
            }
        }.execute();
    }

    protected WikiResultData saveXMLImpl(WikiXMLEditorMacroData data) {
        WikiResultData resultData = new WikiResultData();
        boolean isFormLayout = "form-layout".equals(data.type);
        boolean isLinkedMenu = "create-linked-menu".equals(data.type);
        boolean isLinkingMenu = "create-linking-menu".equals(data.type);
        boolean isTopics = "topics".equals(data.type);
        if (isFormLayout || isLinkedMenu || isLinkingMenu || isTopics) {
            String wiType = data.params.get("type");
            String hatId = data.params.get("view");
            if ("null".equals(wiType)) {
                wiType = null;
            }
            IContextId contextId = data.projectId != null ? trackerService.getTrackerProject(data.projectId).getContextId() : ContextId.getGlobalContextId("default");
            String result;
            if (isFormLayout) {
                result = (String) PDIConfigResolver.saveComplexConfig(hatId, wiType, contextId, "/tracker/", "form-layout.xml", data.xml, new LayoutDataHandler());
            }
            else if (isTopics) {
                result = (String) PDIConfigResolver.saveComplexConfig(hatId, wiType, contextId, "/portal/", "topics.xml", data.xml, new TopicLayoutDataHandler());
            }
            else {
                String filename = isLinkedMenu ? "create-linked-menu.xml" : "create-linking-menu.xml";
                result = (String) PDIConfigResolver.saveComplexConfig(hatId, wiType, contextId, "/tracker/", filename, data.xml, new CreateLinkWIMenuDatahandler());
            }
            if (result == null) {
                resultData.message = WikiDataService.CONFIGURATION_HAS_BEEN_SAVED;
            }
            else {
                resultData.message = "<span style='color:red'>" + EscapeChars.toDisableTags(result) + "</span>";
            }
            // show detail again
            if (isFormLayout) {
                resultData.resultData = getWikiFormLayoutMacroData(hatId, wiType, data.projectId, contextId);
            }
            else if (isTopics) {
                resultData.resultData = getWikiTopicsMacroData(hatId, data.projectId, contextId);
            }
            else {
                resultData.resultData = getWikiLinkMenuMacroData(hatId, wiType, data.projectId, contextId, isLinkedMenu);
            }
            return resultData;
        }
        if ("notification-layouts".equals(data.type)) {
            return saveNotificationLayoutsXML(data, resultData);
        }
        if ("scheduler".equals(data.type)) {
            return saveSchedulerXML(data, resultData);
        }
        if ("oslc-semantics".equals(data.type)) {
            return saveOslcSemanticsXML(data, resultData);
        }
        if ("oslc-mapping".equals(data.type)) {
            return saveOslcMappingXML(data, resultData);
        }
        if ("resource-traceability".equals(data.type)) {
            return saveResourceTraceabilityXML(data, resultData);
        }
        if ("defaultProjectFavoritesShortcuts".equals(data.type)) {
            return saveDefaultProjectFavoritesShortcutsXML(data, resultData);
        }
        if ("defaultGroupFavoritesShortcuts".equals(data.type)) {
            return saveDefaultGroupFavoritesShortcutsXML(data, resultData);
        }
        if ("languages".equals(data.type)) {
            return saveLanguagesXML(data, resultData);
        }
        return null;
    }

    protected WikiResultData saveNotificationLayoutsXML(WikiXMLEditorMacroData data, WikiResultData resultData) {
        String prefix = data.params == null ? null : data.params.get("type");
        String configId = "notification_layout_" + data.filename + ".xml";
        saveXML(data, resultData, prefix, configId, getContextId(data.projectId));
        resultData.resultData = getNotificationLayoutsDetail(data.params == null ? null : data.params.get("type"), data.filename, data.projectId);
        return resultData;
    }

    protected WikiResultData saveSchedulerXML(WikiXMLEditorMacroData data, WikiResultData resultData) {
        saveXML(data, resultData, null, "jobs:schedule", getContextId(null));
        resultData.resultData = getWikiSchedulerMacroData();
        return resultData;
    }

    @NotNull
    protected WikiResultData saveOslcSemanticsXML(@NotNull WikiXMLEditorMacroData data, @NotNull WikiResultData resultData) {
        IContextId contextId = getContextId(null);
        String configId = "com.cydevia.alm.oslc.configuration.oslcsemantic";
        AbstractXStreamDataHandler dataHandler = new OslcSemanticConfigDataHandler();
        saveOslcXML(data, resultData, contextId, configId, dataHandler);
        resultData.resultData = getWikiOslcSemanticsMacroData();
        return resultData;
    }

    @NotNull
    protected WikiResultData saveOslcMappingXML(@NotNull WikiXMLEditorMacroData data, @NotNull WikiResultData resultData) {
        IContextId contextId = getContextId(data.projectId);
        String configId = "com.cydevia.alm.oslc.configuration.mapping";
        AbstractXStreamDataHandler dataHandler = new OslcMappingConfigurationDataHandler(configService);
        saveOslcXML(data, resultData, contextId, configId, dataHandler);
        resultData.resultData = getWikiOslcMappingMacroData(contextId);
        return resultData;
    }

    private void saveOslcXML(WikiXMLEditorMacroData data, WikiResultData resultData, IContextId contextId, String configId, AbstractXStreamDataHandler dataHandler) {
        if (data.xml != null) {
            String processXmlResult = dataHandler.processXml(data.xml);
            if (processXmlResult != null) {
                logger.error(processXmlResult);
                resultData.message = "<span style='color:red'>" + processXmlResult + "</span>";
            }
            try {
                saveXMLToRepo(data.xml, null, configId, contextId);
            }
            catch (Exception e) {
                resultData.message = logError(e);
            }
        }
        resultData.message = resultData.message == null ? WikiDataService.CONFIGURATION_HAS_BEEN_SAVED : resultData.message;
    }

    @NotNull
    protected WikiResultData saveResourceTraceabilityXML(@NotNull WikiXMLEditorMacroData data, @NotNull WikiResultData resultData) {
        IContextId contextId = getContextId(data.projectId);
        saveXML(data, resultData, null, "resourceTraceability", contextId);
        resultData.resultData = getWikiResourcetraceabilityMacroData(contextId);
        return resultData;
    }

    private WikiResultData saveDefaultProjectFavoritesShortcutsXML(WikiXMLEditorMacroData data, WikiResultData resultData) {
        IContextId contextId = getContextId(data.projectId);
        String configId = "com.cydevia.default_project_favorites_shortcuts";
        saveXML(data, resultData, null, configId, contextId);
        resultData.resultData = getWikiDefaultProjectFavoritesShortcutsMacroData(contextId);
        return resultData;
    }

    private WikiResultData saveLanguagesXML(WikiXMLEditorMacroData data, WikiResultData resultData) {
        IContextId contextId = getContextId(data.projectId);
        saveXML(data, resultData, null, "com.cydevia.languages.config", contextId);
        resultData.resultData = getLanguagesMacroData(contextId);
        return resultData;
    }

    private WikiResultData saveDefaultGroupFavoritesShortcutsXML(WikiXMLEditorMacroData data, WikiResultData resultData) {
        String configId = "com.cydevia.default_group_favorites_shortcuts";
        saveXML(data, resultData, null, configId, getContextId(null));
        resultData.resultData = getWikiDefaultGroupFavoritesShortcutsMacroData();
        return resultData;
    }

    private void saveXML(WikiXMLEditorMacroData data, WikiResultData resultData, String prefix, String configId, IContextId contextId) {
        if (data.xml != null) {
            resultData.message = null;
            try {
                saveXMLToRepo(data.xml, prefix, configId, contextId);
            }
            catch (Exception e) {
                resultData.message = logError(e);
            }
            resultData.message = resultData.message == null ? WikiDataService.CONFIGURATION_HAS_BEEN_SAVED : resultData.message;
        }
    }

    @NotNull
    private String logError(@NotNull Exception e) {
        String errorType = Localization.getString("form.documentsAndWiki.message.errorDuringParsingDocument", EscapeChars.toDisableTags(ExceptionUtils.getCauseMessage(e)));
        logger.error(errorType, e);
        return "<span style='color:red'>" + errorType + "</span>";
    }

    @Override
    public WikiResultData saveNotificationSettings(final String xml) {
        return new TransactionalExecuter<WikiResultData>() {
            @Override
            public WikiResultData executeImpl() {
                IContextId contextId = ContextId.getGlobalContextId("default");
                if (xml != null) {
                    String xml2 = xml;
                    if (!xml.startsWith("<?xml")) {
                        xml2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + xml;
                    }
                    Document d = null;
                    try {
                        d = DOMHelper.parseDocument(new ByteArrayInputStream(xml2.getBytes("UTF-8")), "UTF-8");
                    }
                    catch (IOException e) {
                        logger.error("Error during parsing document", e);
                        return null;
                    }
                    catch (ParserConfigurationException e) {
                        logger.error("Error during parsing document", e);
                        return null;
                    }
                    catch (SAXException e) {
                        logger.error("Error during parsing document", e);
                        return null;
                    }
                    configService.saveConfiguration("com.cydevia.psvn.notification.settings", contextId, d);
                }
                WikiResultData resultData = new WikiResultData();
                resultData.resultData = getWikiNotificationSettingsMacroData(contextId);
                resultData.message = WikiDataService.CONFIGURATION_HAS_BEEN_SAVED;
                return resultData;
            }
        }.execute();
    }

    @Override
    public NotificationsMacroData saveNotifications(final String projectId, final String xml) {
        return new TransactionalExecuter<NotificationsMacroData>() {
            @Override
            public NotificationsMacroData executeImpl() {
                IContextId contextId = projectId != null ? trackerService.getTrackerProject(projectId).getContextId() : ContextId.getGlobalContextId("default");
                if (xml != null) {
                    String xml2 = xml;
                    if (!xml.startsWith("<?xml")) {
                        xml2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + xml;
                    }
                    Document d = null;
                    try {
                        d = DOMHelper.parseDocument(new ByteArrayInputStream(xml2.getBytes("UTF-8")), "UTF-8");
                    }
                    catch (IOException e) {
                        logger.error("Error during parsing document", e);
                        return null;
                    }
                    catch (ParserConfigurationException e) {
                        logger.error("Error during parsing document", e);
                        return null;
                    }
                    catch (SAXException e) {
                        logger.error("Error during parsing document", e);
                        return null;
                    }
                    configService.saveConfiguration("com.cydevia.psvn.event.notification.targets", contextId, d);
                }
                return (NotificationsMacroData) getWikiNotificationMacroData(contextId);
            }
        }.execute();
    }

    @Override
    public String removeRepoFile(final String filePath, String projectId) {
        return new TransactionalExecuter<String>() {
            @Override
            public String executeImpl() {
                ILocation loc = CONFIG_REPO_LOCATION.append(filePath);
                repoService.getConnection(CONFIG_REPO_LOCATION).delete(loc);
                return CONFIGURATION_REMOVED;
            }
        }.execute();
    }

    @Override
    public WikiConfigurationMacroData removeConfiguration(final LinkedHashMap<String, String> params, final PortalSiteContext context) {
        return new TransactionalExecuter<WikiConfigurationMacroData>() {
            @Override
            public WikiConfigurationMacroData executeImpl() {
                String configurationType = params.get("configurationType");
                boolean isFormFilter = "form-filter".equals(configurationType);
                boolean isFormLayout = "form-layout".equals(configurationType);
                boolean isLinkedMenu = "create-linked-menu".equals(configurationType);
                boolean isLinkingMenu = "create-linking-menu".equals(configurationType);
                boolean isReadOnly = "read-only-fields".equals(configurationType);
                boolean isTopics = "topics".equals(configurationType);
                boolean isLanguages = "languages".equals(configurationType);
                boolean isWorkflow = "workflow".equals(configurationType);

                if (isFormFilter || isFormLayout || isReadOnly || isLinkedMenu || isLinkingMenu || isTopics) {
                    String hatId = params.get("hatId");
                    String typeId = params.get("typeId");
                    String projectId = context.getScope().getProjectId();
                    PDIDataHandler dataHandler = null;
                    if (isFormFilter) {
                        dataHandler = new FiltersDataHandler();
                    }
                    else if (isFormLayout) {
                        dataHandler = new LayoutDataHandler();
                    }
                    else if (isReadOnly) {
                        dataHandler = new ReadOnlyFieldsDataHandler();
                    }
                    else if (isLinkedMenu || isLinkingMenu) {
                        dataHandler = new CreateLinkWIMenuDatahandler();
                    }
                    else if (isTopics) {
                        dataHandler = new TopicLayoutDataHandler();
                    }
                    PDIConfigResolver.removeComplexConfig(hatId, "null".equals(typeId) ? null : typeId,
                            projectId != null ? trackerService.getTrackerProject(projectId).getContextId() : ContextId.getGlobalContextId("default"),
                            isTopics ? "/portal/" : "/tracker/", configurationType + ".xml", dataHandler);
                }
                else if (isLanguages) {
                    removeLanguage(params, context);
                }
                else if (isWorkflow) {
                    WorkflowConfigurationHandler handler = new WorkflowConfigurationHandler();
                    IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
                    handler.removeConfiguration(contextId, params);
                }
                return getWikiConfigurationMacroData(configurationType, context, params);
            }
        }.execute();
    }
}
