package com.cydevia.alm.ui.server.wiki;
import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.portal.web.shared.layouts.sections.SourceFiltering;
import com.cydevia.alm.portal.web.shared.layouts.sections.SourceLayout;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.web.server.HatService;
import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ILanguageDefinition;
import com.cydevia.alm.tracker.model.ILanguageDefinitionsProvider;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.web.internal.server.CreateLinkWIMenuDatahandler;
import com.cydevia.alm.tracker.web.internal.server.EnumerationDataProvider;
import com.cydevia.alm.tracker.web.internal.server.FiltersConfig;
import com.cydevia.alm.tracker.web.internal.server.LayoutDataHandler;
import com.cydevia.alm.tracker.web.internal.server.PDIConfigResolver;
import com.cydevia.alm.tracker.web.internal.server.ReadOnlyFieldsConfig;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.server.wiki.macro.configuration.WorkflowConfigurationHandler;
import com.cydevia.alm.ui.shared.wiki.WikiConfigurationMacroData;
import com.cydevia.alm.ui.shared.wiki.WikiFormFilterMacroData;
import com.cydevia.alm.ui.shared.wiki.WikiNewFormMacroData;
import com.cydevia.alm.ui.shared.wiki.WikiXMLEditorMacroData;
import com.cydevia.alm.ui.shared.wiki.readonly.ReadOnlyItem;
import com.cydevia.alm.ui.shared.wiki.readonly.WikiReadOnlyFieldsMacroData;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.portal.shared.wiki.formfilter.FormFilterItem;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("serial")
public class WikiDataServiceImpl extends RPCServlet implements WikiDataService {

    private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private IAdministrationPolicy administrationPolicy = (IAdministrationPolicy) PlatformContext.getPlatform().lookupService(IAdministrationPolicy.class);

    /**
     * Returns only the direct element children of node, in document order. Text, comment and other
     * node types are skipped, and descendants deeper than one level are not included.
     */
    public static List<Element> getContainedNotificationsElements(Node node) {
        List<Element> ret = new ArrayList<Element>();
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node n = nodeList.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element)n;
                ret.add(e);
            }
        }
        return ret;
    }

    protected WikiMacro.Data getWikiFormLayoutMacroData(String hatId, String wiType, String projectId, IContextId contextId) {
        WikiXMLEditorMacroData data = new WikiXMLEditorMacroData();
        data.type = "form-layout";
        data.hasModifyPermission =   administrationPolicy.canModify(contextId);
        // When no layout resolves, data.xml keeps its initial value.
        SourceLayout layout = (SourceLayout) PDIConfigResolver.resolveComplexTrackerConfig(hatId, wiType, contextId, "form-layout.xml", new LayoutDataHandler());
        if (layout != null) {
            data.xml = layout.xmlContent;
        }
        fillCommonHatData(data, hatId, wiType, projectId, contextId, "form-layout.xml");        
        return data;
    }
    
    protected WikiMacro.Data getWikiLinkMenuMacroData(String hatId, String wiType, String projectId, IContextId contextId, boolean linked) {
        WikiXMLEditorMacroData data = new WikiXMLEditorMacroData();
        data.type = linked?"create-linked-menu":"create-linking-menu";

        data.hasModifyPermission =  administrationPolicy.canModify(contextId);
        
        String fileName = linked ? "create-linked-menu.xml" : "create-linking-menu.xml";
        CreateLinkWIMenuDatahandler.Data config = (CreateLinkWIMenuDatahandler.Data) PDIConfigResolver.resolveComplexTrackerConfig(hatId, wiType, contextId, fileName, new CreateLinkWIMenuDatahandler());
        if (config != null) {
            data.xml = config.xmlContent;
        }
        // A missing or empty menu file is replaced by a sample menu, so the editor never opens
        // empty. existConfiguration still reports whether a file really exists.
        if (data.xml == null || data.xml.isEmpty()) {
            data.xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                    + "<menu>\n"
                    + "    <!-- This is an example. -->\n"
                    + "    <item label=\"" + (linked ? "Parent": "Child") + " Work Item\" role=\"parent\"/>\n"
                    + "    <separator/>\n"
                    + "    <item label=\"Other\"/>\n"
                    + "</menu>\n";
        }
        fillCommonHatData(data, hatId, wiType, projectId, contextId, fileName);
        return data;
    }

    

    protected void fillCommonHatData(WikiXMLEditorMacroData data, String hatId, String wiType, String projectId, IContextId contextId, String fileName) {
        IProject project = trackerService.getProjectsService().getProjectForContextId(contextId);
        // An explicit projectId overrides the project derived from contextId. An unresolvable
        // project is reported as no project.
        if (projectId != null) {
            project = trackerService.getTrackerProject(projectId);
        }
        
        // projectId is set only for a project that resolves, while the existence check below still
        // receives the project object as it was looked up.
        data.projectId = project != null && !project.isUnresolvable()? project.getId(): null;
        
        data.params = new LinkedHashMap<String, String>();
        data.params.put("view", hatId);
        data.params.put("type", wiType);
        
        // Example: wiType "task" with "form-layout.xml" gives "task-form-layout.xml". A null
        // wiType gives just "form-layout.xml".
        String fullFileName = (wiType != null? wiType + "-": "") + fileName;
        // Files whose name starts with "topics.xml" live under the hat's portal folder. All others
        // live under its tracker folder.
        data.existConfiguration = EnumerationDataProvider.existsConfiguration(fullFileName, project, fileName.startsWith("topics.xml")? ".cydevia/hats/" + hatId + "/portal/" : ".cydevia/hats/" + hatId + "/tracker/");
        // defaultData is always the inverse of existConfiguration.
        data.defaultData = !data.existConfiguration;
    }

    private String applyParams(String wikiSource, LinkedHashMap<String, String> parameters) {
        if (parameters == null) {
            return wikiSource;
        }
        // Keys are applied in insertion order, so text that one replacement inserts can be matched
        // by a later key.
        for (String paramId: parameters.keySet()) {
            wikiSource = wikiSource.replaceAll("\\[" + paramId + "\\]", parameters.get(paramId));
        }
        return wikiSource;
    }
    
    protected WikiFormFilterMacroData getWikiFormFilterMacroData(String hatId, String wiType, IContextId contextId) {
        WikiFormFilterMacroData data = new WikiFormFilterMacroData();

        // The client may send the literal string "null" for "no type". It is turned into a real
        // null for the resolver, while typeId keeps the raw string.
        FiltersConfig filtersConfig = PDIConfigResolver.getFiltersConfig(hatId, "null".equals(wiType)? null : wiType, contextId);
        data.actions = getFormFilterItems(filtersConfig, "action");
        data.states = getFormFilterItems(filtersConfig, "state");
        data.hatId = hatId;
        data.typeId = wiType;
        data.hasModifyPermission =  administrationPolicy.canModify(contextId);
        
        IProject project = trackerService.getProjectsService().getProjectForContextId(contextId);
        data.existConfiguration = EnumerationDataProvider.existsConfiguration(
                (!(wiType == null || wiType.equals("null"))? wiType + "-" : "") + "form-filter.xml", 
                project, ".cydevia/hats/" + hatId + "/tracker/");
        
        return data;
    }
    
    protected WikiReadOnlyFieldsMacroData getWikiReadOnlyFieldsMacroData(String hatId, String wiType, IContextId contextId) {
        WikiReadOnlyFieldsMacroData data = new WikiReadOnlyFieldsMacroData();

        ReadOnlyFieldsConfig readOnlyConfig = PDIConfigResolver.getReadOnlyConfig(hatId, "null".equals(wiType)? null : wiType, contextId);
        data.states = getReadOnlyFieldsItems(readOnlyConfig);
        data.hatId = hatId;
        data.typeId = wiType;
        data.hasModifyPermission =  administrationPolicy.canModify(contextId);
        
        IProject project = trackerService.getProjectsService().getProjectForContextId(contextId);
        data.existConfiguration = EnumerationDataProvider.existsConfiguration(
                (!(wiType == null || wiType.equals("null"))? wiType + "-" : "") + "read-only-fields.xml", 
                project, ".cydevia/hats/" + hatId + "/tracker/");
        
        return data;
    }
    
    private ArrayList<IJSListItem> getReadOnlyFieldsItems(ReadOnlyFieldsConfig readOnlyConfig) {
        ArrayList<IJSListItem> actions = new ArrayList<IJSListItem>();
        // The map holds, for each state id, its list of read-only field ids. The cast on line 176
        // assumes each value is an ArrayList of strings.
        Map actionMap = readOnlyConfig.getStatusMap();
        if (actionMap != null) {
            for (Iterator iterator = actionMap.keySet().iterator(); iterator.hasNext();) {
                String refId = (String)iterator.next();
                ArrayList<String> fieldIds = (ArrayList<String>)actionMap.get(refId);
                String readOnlyString = "";
                // The field ids are joined with "," and no trailing comma. An empty list gives "".
                for (Iterator iterator2 = fieldIds.iterator(); iterator2.hasNext();) {
                    String readOnly = (String)iterator2.next();
                    readOnlyString += readOnly;
                    if (iterator2.hasNext()) {
                        readOnlyString += ",";
                    }
                }
                ReadOnlyItem action = new ReadOnlyItem(refId, readOnlyString);
                actions.add(action);
            }
        }
        return actions;
    }
    
    private ArrayList<IJSListItem> getFormFilterItems(FiltersConfig filtersConfig, String type) {
        ArrayList<IJSListItem> actions = new ArrayList<IJSListItem>();
        // Any type other than "action" reads the status map. The type string is also stored on
        // each FormFilterItem.
        Map actionMap = "action".equals(type)? filtersConfig.getActionMap() : filtersConfig.getStatusMap();
        if (actionMap != null) {
            for (Iterator iterator = actionMap.keySet().iterator(); iterator.hasNext();) {
                String refId = (String)iterator.next();
                SourceFiltering filtering = (SourceFiltering)actionMap.get(refId);
                
                String readOnlyString = "";
                for (Iterator iterator2 = filtering.getReadOnlyMetaFields().iterator(); iterator2.hasNext();) {
                    String readOnly = (String)iterator2.next();
                    readOnlyString += readOnly;
                    if (iterator2.hasNext()) {
                        readOnlyString += ",";
                    }
                }
                FormFilterItem action = new FormFilterItem(refId, filtering.getFieldNames(), readOnlyString, type);
                actions.add(action);
            }
        }
        return actions;
    }

 
    private WikiConfigurationMacroData getWikiConfigurationMacroData(String configurationType, PortalSiteContext context, @Nullable Map<String, String> params) {
        WikiConfigurationMacroData data = new WikiConfigurationMacroData();
        IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
        IProject project = null;
        if (context.getScope().getProjectId() != null) {
            project = trackerService.getTrackerProject(context.getScope().getProjectId());
        }
        boolean isFormFilter = "form-filter".equals(configurationType);
        boolean isFormLayout = "form-layout".equals(configurationType);
        boolean isTopics = "topics".equals(configurationType);
        boolean isLanguages = "languages".equals(configurationType);
        
        String pageName = getConfigurationPageName(configurationType, isFormFilter, isFormLayout);
        // The page name is computed before this point but is not used by the languages or workflow
        // branches. Both of those return their own data.
        if (isLanguages) {
            return getLanguagesConfigurationData(project, contextId);
        }
        if ("workflow".equals(configurationType)) {
            WorkflowConfigurationHandler handler = new WorkflowConfigurationHandler();
            return handler.getWorkflowConfigurationData(contextId, params);
        }
        // getConfigurationPageName returns configurationType itself when nothing maps, so this is
        // null only when configurationType is null. In that case the data is returned with no
        // columns or rows.
        if (pageName != null) {
            LinkedHashMap<String, String> columns = new LinkedHashMap<String, String>();
            LinkedHashMap<String, ArrayList<WikiConfigurationMacroData.Value>> rows = new LinkedHashMap<String, ArrayList<WikiConfigurationMacroData.Value>>();
            LinkedHashMap<String, String> editActions = new LinkedHashMap<String, String>();
            LinkedHashMap<String, LinkedHashMap<String, String>> removeParams = new LinkedHashMap<String, LinkedHashMap<String, String>>();
            columns.put("view", Localization.getString("definition.view"));
            if (!isTopics) {
                columns.put("work-item-type", Localization.getString("definition.workItemType"));
            }
            data.columns = columns;
            data.rows = rows;
            data.editLinks = editActions;
            data.removeParams = removeParams;
            data.hasModifyPermission =  administrationPolicy.canModify(contextId);

            ArrayList<JSHat> definedHats = HatService.getAllDefinedHats(contextId);
            int rowId = 0;
            String unspecific = com.cydevia.platform.i18n.Localization.getString("definition.unspecific");
            for (JSHat hat: definedHats) {
                String hatId = hat.getId();
                // A hat with a null id is treated as the "_default" hat, both for its folder path
                // and for its removal parameters.
                if (hatId == null) {
                    hatId = "_default";
                }
                String hatName = hat.getName();
                boolean existsConfiguration = EnumerationDataProvider.existsConfiguration(configurationType + ".xml", 
                        project, ".cydevia/hats/" + hatId + (isTopics? "/portal/" : "/tracker/"));
                if (existsConfiguration) {
                    ArrayList<WikiConfigurationMacroData.Value> values = new ArrayList<WikiConfigurationMacroData.Value>();
                    values.add(new WikiConfigurationMacroData.Value(hat.getName()));
                    if (!isTopics) {
                        values.add(new WikiConfigurationMacroData.Value(unspecific));
                    }
                    // Row keys are a running counter shared by the hat-wide rows and the per-type
                    // rows of every hat. rows, editLinks and removeParams therefore stay keyed
                    // alike and keep display order. For example, hat A with a hat-wide file and
                    // two typed files gives rows "0", "1" and "2", and the next hat starts at "3".
                    rows.put(rowId + "", values);
                    if (isTopics) {
                        // The hat name and type name are concatenated into the fragment without
                        // encoding, so any "&" or "=" in a name changes how the parameters split.
                        editActions.put(rowId + "", "#page:portal/" + pageName + "?hatId=" + hatId + "&hatName=" + hatName);
                    } else {
                        editActions.put(rowId + "", "#page:workitems/" + pageName + "?typeName=" + unspecific + "&typeId=null&hatId=" + hatId + "&hatName=" + hatName);
                    }
                    // The "_default" hat at repository scope (no project) gets a message in place
                    // of removal parameters, but only for form-filter and form-layout. The client
                    // then has no configurationType to send for deleting that row.
                    if ("_default".equals(hatId) && project == null && (isFormFilter || isFormLayout)) {
                        LinkedHashMap<String, String> removeRowParams = new LinkedHashMap<String, String>();
                        removeRowParams.put("message", Localization.getString("administration.workItems.cannotRemoveConfiguration.tooltip"));
                        removeParams.put(rowId + "", removeRowParams);
                    } else {
                        LinkedHashMap<String, String> removeRowParams = new LinkedHashMap<String, String>();
                        removeRowParams.put("configurationType", configurationType);
                        // A null typeId marks the hat-wide configuration, unlike the per-type rows
                        // below that carry type.getId().
                        removeRowParams.put("typeId", null);
                        removeRowParams.put("hatId", hatId);
                        removeParams.put(rowId + "", removeRowParams);
                    }
                    rowId++;
                }
                // Per-type files are named "<typeId>-<configurationType>.xml" in the hat's tracker
                // folder. Topics have no per-type variant, so they are skipped here.
                if (!isTopics) {
                    IEnumeration types = dataService.getEnumerationForKey("WorkItem", "type", contextId);
                    for (Iterator iter = types.getAllOptions().iterator(); iter.hasNext();) {
                        IEnumOption type = (IEnumOption)iter.next();
                        existsConfiguration = EnumerationDataProvider.existsConfiguration(type.getId() + "-" + configurationType + ".xml", 
                                project, ".cydevia/hats/" + hatId + "/tracker/");
                        if (existsConfiguration) {
                            ArrayList<WikiConfigurationMacroData.Value> values = new ArrayList<WikiConfigurationMacroData.Value>();
                            values.add(new WikiConfigurationMacroData.Value(hat.getName()));
                            values.add(new WikiConfigurationMacroData.Value(type.getName(), type.getProperty("iconURL")));
                            rows.put(rowId + "", values);
                            editActions.put(rowId + "", "#page:workitems/" + pageName + "?typeName=" + type.getName() + "&typeId=" + type.getId() + "&hatId=" + hatId + "&hatName=" + hatName);
                            LinkedHashMap<String, String> removeRowParams = new LinkedHashMap<String, String>();
                            removeRowParams.put("configurationType", configurationType);
                            removeRowParams.put("typeId", type.getId());
                            removeRowParams.put("hatId", hatId);
                            removeParams.put(rowId + "", removeRowParams);
                            rowId++;
                        }
                    }
                }
            }
        }
        return data;
    }
    
    private WikiConfigurationMacroData getLanguagesConfigurationData(IProject project, IContextId contextId) {
        WikiConfigurationMacroData data = new WikiConfigurationMacroData();

        LinkedHashMap<String, String> columns = new LinkedHashMap<String, String>();
        LinkedHashMap<String, ArrayList<WikiConfigurationMacroData.Value>> rows = new LinkedHashMap<String, ArrayList<WikiConfigurationMacroData.Value>>();
        LinkedHashMap<String, String> editActions = new LinkedHashMap<String, String>();
        LinkedHashMap<String, LinkedHashMap<String, String>> removeParams = new LinkedHashMap<String, LinkedHashMap<String, String>>();
        columns.put("label", Localization.getString("definition.label"));
        data.columns = columns;
        data.rows = rows;
        data.editLinks = editActions;
        data.removeParams = removeParams;
        data.hasModifyPermission =  administrationPolicy.canModify(contextId);

            ILanguageDefinitionsProvider languageDefinitionsProvider = null;
            if (project == null) {
                languageDefinitionsProvider = trackerService.getGlobalLanguageDefinitionsProvider();
            } else {
                ITrackerProject trackerProject = trackerService.getTrackerProject(project);
                languageDefinitionsProvider = trackerProject.getLanguageDefinitionsProvider();
            }
            // Inside a project, languages are listed only when the project has its own provider.
            // If the project just inherits the global provider, the page shows only the default
            // row and nothing can be removed.
            if (project == null || languageDefinitionsProvider.isGlobal() == false) {
                int rowId = 0;
                ArrayList<ILanguageDefinition> languageDefinitions = new ArrayList<ILanguageDefinition>(languageDefinitionsProvider.getLanguageDefinitions());
                ILanguageDefinition defaultLanguageDefinition = languageDefinitionsProvider.getDefaultLanguageDefinition();
                if (defaultLanguageDefinition != null) {
                    languageDefinitions.add(0, defaultLanguageDefinition);
                } else {
                    addDefaultLanguage(rows, editActions);
                    rowId ++ ;
                }
                for (ILanguageDefinition languageDefinition : languageDefinitions) {
                    // This compares by reference, not with equals. Only the exact instance
                    // returned by getDefaultLanguageDefinition gets "&default=true". If the same
                    // language also appears in getLanguageDefinitions, it is listed twice and only
                    // the first listing is marked as default.
                    boolean isDefault = defaultLanguageDefinition == languageDefinition;
                    String id = languageDefinition.getId();
                    String label = languageDefinition.getLabel();
                    ArrayList<WikiConfigurationMacroData.Value> values = new ArrayList<WikiConfigurationMacroData.Value>();
                    values.add(new WikiConfigurationMacroData.Value(label));
                    rows.put(rowId + "", values);
                    editActions.put(rowId + "", "#page:portal/language?id=" + id + "&label=" + label + (isDefault?"&default=true":""));
                    LinkedHashMap<String, String> removeRowParams = new LinkedHashMap<String, String>();
                    removeRowParams.put("configurationType", "languages");
                    removeRowParams.put("id", id);
                    removeParams.put(rowId + "", removeRowParams);
                    rowId++;
                }
            } else {
                addDefaultLanguage(rows, editActions);
            }
        return data;
    }

    /**
     * The synthetic default row always takes key "0" and has no removal parameters, so it cannot
     * be removed. Its link asks the page to create a default language.
     */
    private void addDefaultLanguage(LinkedHashMap<String, ArrayList<WikiConfigurationMacroData.Value>> rows, LinkedHashMap<String, String> editActions) {
        ArrayList<WikiConfigurationMacroData.Value> values;
        values = new ArrayList<WikiConfigurationMacroData.Value>();
        values.add(new WikiConfigurationMacroData.Value(Localization.getString("definition.defaultLanguage")));
        rows.put("0", values);
        editActions.put("0", "#page:portal/language?id=null&create=true&default=true&label=" + Localization.getString("definition.default"));
    }

    /**
     * Maps configuration types to page names. Types without a mapping, such as "workflow" or
     * "languages", use their own name.
     */
    protected String getConfigurationPageName(String configurationType, boolean isFormFilter, boolean isFormLayout) {
        String pageName = configurationType;
        if (isFormFilter) {
            pageName = "formfilter";
        } else if (isFormLayout) {
            pageName = "formlayout";
        } else if ("create-linked-menu".equals(configurationType)) {
            pageName = "linkedmenu";
        } else if ("create-linking-menu".equals(configurationType)) {
            pageName = "linkingmenu";
        } else if ("read-only-fields".equals(configurationType)) {
            pageName = "readonlyfields";
        } else if ("topics".equals(configurationType)) {
            pageName = "topicconfiguration";
        }
        return pageName;
    }
    
    protected WikiMacro.Data getWikiNewFormMacroData(PortalSiteContext context) {
        IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
        WikiNewFormMacroData data = new WikiNewFormMacroData();
        data.hats = HatService.getAllDefinedHats(contextId);
        IEnumeration types = dataService.getEnumerationForKey("WorkItem", "type", contextId);
        // Lists every work item type option in the context, together with all defined hats, for
        // the new-form macro.
        data.wiTypes = AbstractTransformer.transformEnumCollectionToJS(types.getAllOptions());
        data.hasModifyPermission =  administrationPolicy.canModify(contextId);
        return data;
    }
    
    

}
