package com.cydevia.alm.ui.server.wiki;
import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.projects.AutocreateConfig;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.web.server.UsersDataProvider;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.LinkingConfig;
import com.cydevia.alm.tracker.internal.LanguagesConfiguration;
import com.cydevia.alm.tracker.web.internal.server.EnumerationDataProvider;
import com.cydevia.alm.tracker.web.internal.server.WorkItemDataProvider;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.alm.ui.shared.wiki.WikiXMLEditorMacroData;
import com.cydevia.alm.ui.shared.wiki.autoassign.JSAutoAssignEnumOption;
import com.cydevia.alm.ui.shared.wiki.autocreate.WikiAutocreateMacroData;
import com.cydevia.alm.ui.shared.wiki.calculatedfields.CalculatedFieldDetailMacroData;
import com.cydevia.alm.ui.shared.wiki.calculatedfields.CalculatedFieldsFormMacroData;
import com.cydevia.alm.ui.shared.wiki.calculatedfields.JSCalculatedFieldsDetailItem;
import com.cydevia.alm.ui.shared.wiki.calculatedfields.JSCalculatedFieldsFormItem;
import com.cydevia.alm.ui.shared.wiki.linking.LinkingMacroData;
import com.cydevia.alm.ui.shared.wiki.planning.PlanningMacroData;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.persistence.ICalculatedFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.calcfields.CalculatedFieldsConfig;
import com.cydevia.platform.persistence.calcfields.eval.AverageEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.IEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.MaxEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.MinEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.MultiplyEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.SumEvaluator;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.internal.config.Config;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Wiki data service implementation: reads and saves wiki macro configurations, such as
 * planning, linking, schedule, calculated fields and autocreate.
 */
public class WikiDataServiceImpl extends RPCServlet implements WikiDataService {

    private static final Logger logger = Logger.getLogger(WikiDataServiceImpl.class);

    private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(
            IDataService.class);

    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(
            ITrackerService.class);

    private static IRepositoryConfigService configService = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(
            IRepositoryConfigService.class);

    private static IRepositoryService repoService = (IRepositoryService) PlatformContext.getPlatform().lookupService(
            IRepositoryService.class);

    private static final ILocation CONFIG_REPO_LOCATION = Location.getLocationWithRepository("default", "/"); //$NON-NLS-1$

    private static IContextService contextService = (IContextService) PlatformContext.getPlatform().lookupService(
            IContextService.class);

    private static ICalculatedFieldsService calcFieldsService = (ICalculatedFieldsService) PlatformContext.getPlatform().lookupService(
            ICalculatedFieldsService.class);

    private IAdministrationPolicy administrationPolicy = (IAdministrationPolicy) PlatformContext.getPlatform().lookupService(
            IAdministrationPolicy.class);

    protected void removeLanguage(LinkedHashMap<String, String> params, PortalSiteContext context) {
        IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
        LanguagesConfiguration languageDefinitionProvider = (LanguagesConfiguration) configService.getConfigurationForUpdate(
                "com.cydevia.languages.config", contextId);
        String id = params.get("id");
        if (id != null && !"null".equals(id)) {
            languageDefinitionProvider.removeLanguageDefinition(id);
        } else {
            languageDefinitionProvider.defaultLanguageDefinition = null;
        }
        saveLanguageConfiguration(contextId, languageDefinitionProvider);
    }

    private void saveXMLToRepo(String xml, String prefix, String configId, IContextId contextId)
            throws IOException, ParserConfigurationException, SAXException {
        Document d;
        if (xml != null) {
            String xml2 = xml;
            if (!xml.startsWith("<?xml")) {
                xml2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + xml;
            }
            d = DOMHelper.parseDocument(new ByteArrayInputStream(xml2.getBytes("UTF-8")), "UTF-8");
            configService.saveConfiguration(configId, prefix, contextId, d);
        }
    }

    private boolean existsConfiguration(IContextId contextId, String filename, String path) {
        IProject project = trackerService.getProjectsService().getProjectForContextId(contextId);
        return EnumerationDataProvider.existsConfiguration(filename, project, path);
    }

    @Override
    public WikiResultData savePlanning(final String xml, final String projectId) {
        return new TransactionalExecuter<WikiResultData>() {

            @Override
            public WikiResultData executeImpl() {
                IContextId contextId = projectId != null ? trackerService.getTrackerProject(projectId).getContextId()
                        : ContextId.getGlobalContextId("default");
                try {
                    saveXMLToRepo(xml, null, "planning.config", contextId);
                } catch (Exception e) {
                    logger.error("Error during parsing document", e.getCause());
                    return null;
                }
                WikiResultData resultData = new WikiResultData();
                resultData.resultData = getWikiPlanningMacroData(contextId);
                resultData.message = WikiDataService.CONFIGURATION_HAS_BEEN_SAVED;
                return resultData;
            }
        }.execute();
    }

    private WikiMacro.Data getWikiPlanningMacroData(IContextId contextId) {
        PlanningMacroData data = new PlanningMacroData();
        Document doc = (Document) configService.getReadConfiguration("planning.config", contextId).getData();
        data.defaultEstimate = getDOMElementValue(doc, "default-estimate");
        data.workitemSplitting = Boolean.parseBoolean(getDOMElementValue(doc, "workitem-splitting"));
        data.workItemsQuery = getDOMElementValue(doc, "workitems-query");
        data.hoursPerDay = String.valueOf(DurationTime.getMillisPerDay() / (1000 * 60 * 60));
        data.dueDatePlanning = Boolean.parseBoolean(getDOMElementValue(doc, "due-date-planning"));
        data.existsConfiguration = existsConfiguration(contextId, "planning.xml", ".cydevia/tracker/");
        IProject project = trackerService.getProjectsService().getProjectForContextId(contextId);
        data.allowedRoles = WorkItemDataProvider.getWorkitemLinkRoles(project != null ? project.getId() : null);
        data.dependencyRoles = createJSRolesFrom(getDOMElementListValue(doc, "dependency-roles", "role"),
                data.allowedRoles);
        data.parentRoles = createJSRolesFrom(getDOMElementListValue(doc, "parent-roles", "role"),
                data.allowedRoles);
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        return data;
    }

    @Override
    public WikiResultData saveLinking(final String xml, final String projectId) {
        final IContextId contextId = getContextId(projectId);
        return new TransactionalExecuter<WikiResultData>() {

            @Override
            public WikiResultData executeImpl() {

                try {
                    saveXMLToRepo(xml, null, "com.cydevia.linking.config", contextId);
                } catch (Exception e) {
                    logger.error("Error during parsing document", e);
                    return null;
                }

                WikiResultData resultData = new WikiResultData();
                resultData.resultData = getWikiLinkingMacroData(contextId);
                resultData.message = WikiDataService.CONFIGURATION_HAS_BEEN_SAVED;
                return resultData;
            }
        }.execute();
    }

    private WikiMacro.Data getWikiLinkingMacroData(IContextId contextId) {
        LinkingMacroData data = new LinkingMacroData();
        LinkingConfig config =
                (LinkingConfig) configService.getReadConfiguration("com.cydevia.linking.config",
                        contextId).getData();
        data.autoSuspect = config.isAutoSuspect();
        data.externalLinking = config.isExternalLinking();
        data.existsConfiguration = existsConfiguration(contextId, "linking.xml", ".cydevia/tracker/");
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        return data;
    }

    private WikiMacro.Data getSimpleXMLMacroData(String type, IContextId contextId, String repoPath) {
        WikiXMLEditorMacroData data = new WikiXMLEditorMacroData();
        data.type = type;
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        ILocation xmlLocation;
        if (contextId == null) {
            xmlLocation = CONFIG_REPO_LOCATION;
        } else {
            xmlLocation = contextService.getContextforId(contextId).getLocation();
        }
        boolean isRepo = xmlLocation.equals(CONFIG_REPO_LOCATION);
        xmlLocation = xmlLocation.append(repoPath);
        try {
            InputStream content = repoService.getReadOnlyConnection(CONFIG_REPO_LOCATION).getContent(
                    xmlLocation);
            if (content != null) {
                byte[] bytes = StreamUtils.suckStreamThenClose(content);
                if (bytes != null && bytes.length > 0) {
                    data.xml = new String(bytes, "UTF-8");
                    data.existConfiguration = true;
                }
            }
            if (!isRepo && !data.existConfiguration) {
                content = repoService.getReadOnlyConnection(CONFIG_REPO_LOCATION).getContent(
                        CONFIG_REPO_LOCATION.append(repoPath));
                if (content != null) {
                    byte[] bytes = StreamUtils.suckStreamThenClose(content);
                    if (bytes != null && bytes.length > 0) {
                        data.xml = new String(bytes, "UTF-8");
                    }
                }
            }
            if (data.xml == null) {
                data.xml = "";
            }
        } catch (RepositoryException e) {
            logger.error("Unable to find location", e);
        } catch (IOException e) {
            logger.error("Unable to get location content", e);
        }
        data.pathToRepo = repoPath;
        data.projectId = (contextId != null) ? contextId.getContextName() : null;
        return data;
    }

    private WikiMacro.Data getWikiSchedulerMacroData() {
        return getSimpleXMLMacroData("scheduler", null, ".cydevia/jobs/schedule.xml");
    }

    @NotNull
    private WikiMacro.Data getWikiOslcSemanticsMacroData() {
        return getSimpleXMLMacroData("oslc-semantics", null, ".cydevia/oslc/oslc-semantics.xml");
    }

    @NotNull
    private WikiMacro.Data getWikiOslcMappingMacroData(@NotNull IContextId contextId) {
        return getSimpleXMLMacroData("oslc-mapping", contextId, ".cydevia/oslc/oslc-mapping.xml");
    }

    @NotNull
    private WikiMacro.Data getWikiResourcetraceabilityMacroData(@NotNull IContextId contextId) {
        return getSimpleXMLMacroData("resource-traceability", contextId,
                ".cydevia/repositories/resource-traceability.xml");
    }


    @Override
    public WikiResultData saveSchedule(final String xml) {
        return new TransactionalExecuter<WikiResultData>() {

            @Override
            public WikiResultData executeImpl() {
                IContextId contextId = ContextId.getGlobalContextId("default");

                try {
                    saveXMLToRepo(xml, null, "jobs:schedule", contextId);
                } catch (Exception e) {
                    logger.error("Error during parsing document", e);
                    return null;
                }

                WikiResultData resultData = new WikiResultData();
                resultData.resultData = getWikiLinkingMacroData(contextId);
                resultData.message = WikiDataService.CONFIGURATION_HAS_BEEN_SAVED;
                return resultData;
            }
        }.execute();
    }

    private WikiMacro.Data getWikiDefaultProjectFavoritesShortcutsMacroData(IContextId contextId) {
        return getSimpleXMLMacroData("defaultProjectFavoritesShortcuts", contextId,
                ".cydevia/portal/default_project_favorite_shortcuts.xml");
    }

    private WikiMacro.Data getLanguagesMacroData(IContextId contextId) {
        return getSimpleXMLMacroData("languages", contextId, ".cydevia/portal/languages.xml");
    }

    private WikiMacro.Data getWikiDefaultGroupFavoritesShortcutsMacroData() {
        return getSimpleXMLMacroData("defaultGroupFavoritesShortcuts", null,
                ".cydevia/portal/default_group_favorite_shortcuts.xml");
    }

    @Override
    public String removeConfigLocation(final String configId, final String prefix, final String projectId) {
        return new TransactionalExecuter<String>() {

            @Override
            public String executeImpl() {
                configService.saveConfiguration(configId, prefix, getContextId(projectId), null);
                return WikiDataService.CONFIGURATION_REMOVED;
            }
        }.execute();
    }

    // Picks the allowed roles whose ids are listed in values, in the order of values.
    private ArrayList<JSEnumOption> createJSRolesFrom(List<String> values, ArrayList<JSEnumOption> allowedRoles) {
        ArrayList<JSEnumOption> roles = new ArrayList<JSEnumOption>();
        for (String value : values) {
            for (JSEnumOption option : allowedRoles) {
                if (option.id.equals(value)) {
                    roles.add(option);
                    break;
                }
            }
        }
        return roles;
    }

    private String getDOMElementValue(Document doc, String tagname) {
        Element element = DOMHelper.getContainedElement(doc.getDocumentElement(), tagname);
        if (element != null) {
            return DOMHelper.getContainedText(element);
        }
        return null;
    }

    private List<String> getDOMElementListValue(Document doc, String tagname, String childname) {
        List<String> values = new ArrayList<String>();
        Element parent = DOMHelper.getContainedElement(doc.getDocumentElement(), tagname);
        if (parent != null) {
            List<Element> containedElements = DOMHelper.getContainedElements(parent, childname);
            for (Element child : containedElements) {
                values.add(DOMHelper.getContainedText(child));
            }
            return values;
        }
        return values;
    }

    @Override
    public String startRecalculatingFields(final String projectId, final String nodeId) {
        try {
            calcFieldsService.recalculate(getContextId(projectId), nodeId);
            return "ok";
        } catch (GenericJobException e) {
            logger.error("Unable to start recalculating job", e);
            return "error";
        }
    }

    private WikiMacro.Data getWikiCalculatedFieldsFormMacroData(IContextId contextId) {
        CalculatedFieldsFormMacroData data = new CalculatedFieldsFormMacroData();
        IEnumeration types =
                dataService.getEnumerationForKey("WorkItem", "type", contextId);
        data.wiTypes =
                new LinkedList<JSEnumOption>(AbstractTransformer.transformEnumCollectionToJS(types.getAllOptions()));
        if (existsConfiguration(contextId, "calculated-fields.xml", ".cydevia/tracker/fields/")) {
            JSCalculatedFieldsFormItem item = new JSCalculatedFieldsFormItem();
            item.filename = "calculated-fields.xml";
            item.name = Localization.getString("definition.allTypes");
            item.id = null;
            data.items.add(item);
        }
        for (JSEnumOption wiType : data.wiTypes) {
            String filename = wiType.id + "-calculated-fields.xml";
            if (existsConfiguration(contextId, filename, ".cydevia/tracker/fields/")) {
                JSCalculatedFieldsFormItem item = new JSCalculatedFieldsFormItem();
                item.filename = filename;
                item.name = wiType.name;
                item.iconUrl = wiType.iconURL;
                item.id = wiType.id;
                data.items.add(item);
            }
        }
        Comparator<JSCalculatedFieldsFormItem> comparator =
                new Comparator<JSCalculatedFieldsFormItem>() {

                    @Override
                    public int compare(JSCalculatedFieldsFormItem o1, JSCalculatedFieldsFormItem o2) {
                        return o1.name.compareTo(o2.name);
                    }
                };
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        Collections.sort(data.items, comparator);
        return data;
    }

    private WikiMacro.Data getWikiCalculatedFieldDetailMacroData(String wiName, String wiType, IContextId contextId) {
        CalculatedFieldDetailMacroData data = new CalculatedFieldDetailMacroData();
        Config config =
                (Config) configService.getReadConfiguration("calculatedFields",
                        wiType, contextId);
        CalculatedFieldsConfig handlerData =
                (CalculatedFieldsConfig) config.getData();
        if (handlerData != null) {
            for (CalculatedFieldsConfig.CalculatedFieldConfig calculatedField : handlerData.getCalculatedFields()) {
                JSCalculatedFieldsDetailItem item = new JSCalculatedFieldsDetailItem();
                item.targetField = calculatedField.getId();
                IEvaluator evaluator = calculatedField.getEvaluator();
                if (evaluator instanceof SumEvaluator) {
                    item.selectedOperation = "sum";
                }
                if (evaluator instanceof MultiplyEvaluator) {
                    item.selectedOperation = "multiply";
                }
                if (evaluator instanceof AverageEvaluator) {
                    item.selectedOperation = "average";
                }
                if (evaluator instanceof MinEvaluator) {
                    item.selectedOperation = "min";
                }
                if (evaluator instanceof MaxEvaluator) {
                    item.selectedOperation = "max";
                }
                for (String field : evaluator.getFields()) {
                    item.addSourceField(new JSAutoAssignEnumOption("field", field, null));
                }
                for (String childField : evaluator.getChildFields()) {
                    item.addSourceField(new JSAutoAssignEnumOption("childField", childField, null));
                }
                data.calculatedFields.add(item);
            }
        }
        data.wiName = wiName;
        data.wiType = wiType;
        String filename = wiType != null ? wiType + "-calculated-fields.xml" : "calculated-fields.xml";
        data.configurationExists = existsConfiguration(contextId, filename, ".cydevia/tracker/fields/");
        data.allowedOperations.add("sum");
        data.allowedOperations.add("multiply");
        data.allowedOperations.add("average");
        data.allowedOperations.add("min");
        data.allowedOperations.add("max");
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        return data;
    }

    @Override
    public WikiResultData saveCalculatedFieldsDetail(final String wiName, final String wiType, final String xml,
            final String projectId) {
        final IContextId contextId = getContextId(projectId);
        return new TransactionalExecuter<WikiResultData>() {

            @Override
            public WikiResultData executeImpl() {
                try {
                    saveXMLToRepo(xml, wiType, "calculatedFields", contextId);
                } catch (Exception e) {
                    logger.error("Error during parsing document", e);
                    return null;
                }
                WikiResultData resultData = new WikiResultData();
                resultData.resultData = getWikiCalculatedFieldDetailMacroData(wiName, wiType, contextId);
                resultData.message = WikiDataService.CONFIGURATION_HAS_BEEN_SAVED;
                return resultData;
            }
        }.execute();

    }

    public WikiAutocreateMacroData getWikiAutocreateMacroData(IContextId contextId) {
        WikiAutocreateMacroData data = new WikiAutocreateMacroData();
        AutocreateConfig config =
                (AutocreateConfig) configService.getReadConfiguration("autocreate", contextId).getData();
        data.enabled = config.isEnabled();
        data.globalRoles = UsersDataProvider.getInstance().convertRoles(config.getGlobalRolesToAdd());
        data.existsConfiguration = existsConfiguration(contextId, "autocreate-config.xml", ".cydevia/user-management/");
        Collection<?> allGlobalRoles = dataService.getSecurityService().getGlobalRoles();
        data.allowedGlobalRoles = UsersDataProvider.getInstance().convertRoles(allGlobalRoles);
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        return data;
    }


}
