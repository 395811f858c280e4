/*
 * Turns tracker export requests from the web client into export jobs and answers the client's
 * questions about exporters, fields, charsets and templates. getExportData builds the export
 * dialog's contents: the work item columns for the scope minus a fixed exclusion set, exporters
 * filtered by tracker policy, and every charset the JVM knows. startExport resolves the chosen
 * exporter and optional template, copies the client's parameter values, and picks a module, tree,
 * table or matrix configuration from the request's concrete type before handing it to the export
 * manager. The template methods upload, delete and list templates, and each returns the refreshed
 * list so the client can redraw in one round trip. All state is static: three platform services
 * looked up once when the class loads.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.ExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExport;
import com.cydevia.alm.tracker.exporter.IExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExportConfiguration.IExportField;
import com.cydevia.alm.tracker.exporter.IExportManager;
import com.cydevia.alm.tracker.exporter.IExportTemplate;
import com.cydevia.alm.tracker.exporter.IExporterDescriptor;
import com.cydevia.alm.tracker.exporter.IExporterDescriptor.IFieldExportCapability;
import com.cydevia.alm.tracker.exporter.IPObjectTree;
import com.cydevia.alm.tracker.exporter.IParameterDescriptor;
import com.cydevia.alm.tracker.exporter.MatrixExportConfiguration;
import com.cydevia.alm.tracker.exporter.ModuleExportConfiguration;
import com.cydevia.alm.tracker.exporter.TableExportConfiguration;
import com.cydevia.alm.tracker.exporter.TreeExportConfiguration;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.internal.exporter.ExportField;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.web.internal.server.tree.TreeCreator;
import com.cydevia.alm.tracker.web.internal.server.tree.TreeNode;
import com.cydevia.alm.tracker.web.internal.server.tree.TreeNode.IVisitor;
import com.cydevia.alm.tracker.web.internal.server.tree.TreeQuery;
import com.cydevia.alm.tracker.web.internal.shared.JSExportData;
import com.cydevia.alm.tracker.web.internal.shared.JSExportField;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter.JSExport;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter.JSExportConfiguration;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter.JSExportParameter;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter.JSExportTemplate;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter.JSMatrixExportConfiguration;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter.JSModuleExportConfiguration;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter.JSTreeExportConfiguration;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixQuery;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeQuery;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.platform.spi.cache.InternalROTxContext;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.shared.Duration;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ExportDataProvider {

    @NotNull
    private static final Set<String> EXCLUDED_FIELD_IDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("linkedRevisionsDerived", "linkedWorkItemsDerived", "location", "previousStatus")));

    private static final String PARAM_ALLOW_DOCUMENT_STRUCTURE_CHANGES = "allowDocumentStructureChanges";

    private static final String PARAM_DURATIONS_AS_HOURS = "durations_as_hours";
    private static final String PARAM_REVISION = "revision";

    /**
     * Services are looked up once at class initialisation and shared by every static method, so
     * the platform must already have them registered when this class is first used.
     */
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
    
    protected static IAdministrationPolicy administrationPolicy = (IAdministrationPolicy) PlatformContext.getPlatform().lookupService(IAdministrationPolicy.class);


    /**
     * Returns null rather than throwing when the export manager knows no export with that id, so
     * the client can tell an unknown or expired id from a failure.
     */
    public static JSExport getExport(String exportId) {
        IExportManager exportManager = trackerService.getExportManager();
        IExport export = exportManager.getExport(exportId);
        return export != null ? toJSExport(export) : null;
    }

    /**
     * Builds the dialog data in two orders: allFields is sorted by field id and feeds the
     * per-exporter exportability check, while columns are sorted by label for display, so a field
     * "assignee" labelled "Zuständig" sorts first by id but last by label.
     */
    public static JSExportData getExportData(@SuppressWarnings("rawtypes") IScope scope, String exportType, WITreeQuery filter) {
        Map<String, JSTableColumn> columnsMap = PObjectTableDataProvider.getAvailableColumns("WorkItem", scope);
        for (String fieldId : EXCLUDED_FIELD_IDS) {
            columnsMap.remove(fieldId);
        }
        
        final IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
        List<JSTableColumn> columns = new ArrayList<>(columnsMap.values());
        List<String> allFields = new ArrayList<>();
        for (JSTableColumn column : columns) {
            allFields.add(column.getKey());
        }
        Collections.sort(allFields);
        Collections.sort(columns, new Comparator<JSTableColumn>() {
            @Override
            public int compare(JSTableColumn o1, JSTableColumn o2) {
                return o1.getLabel().compareTo(o2.getLabel());
            }
        });
        List<JSExportField> availableFields = new ArrayList<>();
        for (JSTableColumn column : columns) {
            JSExportField field = new JSExportField(column.getKey(), column.getLabel());
            field.isRemovable = true;
            // Read-only capability is always judged against the xlsx exporter here, whatever
            // exporter the user later picks; getTemplateFields instead judges against the
            // template's own exporter.
            IExporterDescriptor exporterDescriptor = trackerService.getExportManager().getExporterDescriptor("xlsx");
            field.isAlwaysReadOnly = isAlwaysReadOnly(column.getKey(), exporterDescriptor, contextId);

            // status and resolution are always exported as read-only
            field.isReadOnly = !(field.id.equals("status") || field.id.equals("resolution")) ? field.isAlwaysReadOnly : true;
            // Computed per column, so every rich text column in the list carries its own warning
            // with its own label.
            field.lossyWarningMessage = getLossyWarningMessage(column.getKey(), column.getLabel(), contextId);
            availableFields.add(field);
        }
        
        JSExportData jsExportData = new JSExportData(getExporters(allFields, exportType, scope, filter), getCharsets(), availableFields);
        // Lets the client know whether the user may change things in this context, taken from the
        // administration policy rather than from any exporter.
        jsExportData.hasModifyPermission = administrationPolicy.canModify(contextId);
        
        return jsExportData;
    }

    // warning for rich text fields, whose formatting may be lost on export
    private static String getLossyWarningMessage(String fieldId, String fieldLabel, IContextId contextId) {
        if (TypeHelper.isRichText(TypeHelper.getFieldType(fieldId, contextId, trackerService.getDataService()))) {
            return Localization.getString("core.export.fields.lossyRtfField.warning", fieldLabel);
        }
        return null;
    }

    /**
     * Runs the whole export setup inside an InternalROTxContext opened with false and closes it by
     * try-with-resources when startExportImpl returns or throws, so the context never outlives the
     * call.
     */
    public static JSExport startExport(final String exporterId, final JSExportConfiguration config, final @SuppressWarnings("rawtypes") IScope scope) {
        try (InternalROTxContext context = new InternalROTxContext(false)) {
            return startExportImpl(exporterId, config, scope);
        }
    }

    private static JSExport startExportImpl(final String exporterId, final JSExportConfiguration config, final @SuppressWarnings("rawtypes") IScope scope) {
        IContextId contextId = PObjectDataProvider.scopeToContextId(scope);

        IExportManager exportManager = trackerService.getExportManager();
        IExporterDescriptor exp = exportManager.getExporterDescriptor(exporterId);
        IExportTemplate template = null;
        // A template is resolved only when the exporter supports templates and the client named
        // one; otherwise template stays null and the configuration is built without it.
        if (exp.isTemplateExporter() && config.getTemplate() != null) {
            template = exportManager.getTemplate(exp, config.getTemplate(), contextId);
        }

        Map<String, JSExportParameter> parameters = config.getParams();
        Map<String, Object> params = new LinkedHashMap<>();

        if (parameters != null) {
            // The client sends the chosen value of each parameter in its default value slot, so
            // that is the value copied; a null params map yields an empty map, not an error.
            for (Entry<String, JSExportParameter> param : parameters.entrySet()) {
                String paramId = param.getKey();

                Object value = param.getValue().getDefaultValue();
                params.put(paramId, value);
            }
        }

        boolean doUseDecimalHoursDurationFormat = Duration.useDecimalHoursDurationFormat;

        // Added after the client's values, so when the decimal hours format is on it overrides
        // whatever the client sent for that id; getExporters hides that parameter from the dialog
        // in the same case, so the two stay consistent.
        if (doUseDecimalHoursDurationFormat) {
            params.put(PARAM_DURATIONS_AS_HOURS, Boolean.TRUE);
        }

        IExportConfiguration cfg = null;
        IDataService dataService = trackerService.getDataService();

        Object exportConfiguration;
        
        // Order of the checks matters: module and tree requests are recognised first, and every
        // other request falls through to handleFlatExport, which requires it to be a matrix
        // request.
        if (config instanceof JSModuleExportConfiguration) {
            // The revision parameter lets a module be exported as it was at that revision; with no
            // or an empty revision getModuleRevision gives null and the module is taken from the
            // scope as it stands.
            String revision = getModuleRevision(config);
            IModule module = ModulesDataProvider.getModule(scope, revision);
            exportConfiguration = new ModuleExportConfiguration(module, config.getCharset(), getFieldIds(config), template, params);

        } else if (config instanceof JSTreeExportConfiguration) {
            exportConfiguration = handleTreeExport((JSTreeExportConfiguration) config, scope, template, params, dataService);
        } else {
            exportConfiguration = handleFlatExport(config, scope, template, params, dataService);
        }
        
        // Only configurations that extend ExportConfiguration get the context and the scope's
        // module attached; the module is looked up here without a revision, separately from the
        // module used for the module export itself.
        if (exportConfiguration instanceof ExportConfiguration) {
            ExportConfiguration exportCfg = (ExportConfiguration) exportConfiguration;
            exportCfg.setContextId(contextId);
            exportCfg.setModule(ModulesDataProvider.getModule(scope));
        }
        
        IExport export = exportManager.startExport(exp, (IExportConfiguration) exportConfiguration);
        return toJSExport(export);
    }

    /**
     * Never returns null: a request without fields gives an empty list, which module exports
     * receive as their field ids.
     */
    protected static List<String> getFieldIds(JSExportConfiguration config) {
        List<JSExportField> fields = config.getFields();
        ArrayList<String> result = new ArrayList<>();
        if (fields != null) {
            for (JSExportField jsExportField : fields) {
                result.add(jsExportField.id);
            }
            return result;
        }
        return result;
    }
    
    /**
     * Builds the field list for tree, table and matrix exports; each field is exported read-only
     * if the client marked it read-only or always read-only, so a client cannot clear a read-only
     * flag that getExportData forced on.
     */
    protected static List<IExportField> getExportFields(JSExportConfiguration config, IScope scope) {

        List<IExportField> result = new ArrayList<>();
        IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
        TypeHelper typeHelper = new TypeHelper();
        
        List<JSExportField> fields = config.getFields();
        if (fields != null) {
            for (JSExportField JSExportField : fields) {
                String fieldId = JSExportField.id;
                // Field names are resolved against the scope's context, so a field's display name
                // matches the project's configuration, not the client's label.
                String fieldName = typeHelper.getFieldName(fieldId, contextId, 
                        trackerService.getDataService());
                result.add(new ExportField(fieldId, fieldName, (JSExportField.isAlwaysReadOnly || JSExportField.isReadOnly)));
            }
            return result;
        }
        return result;
    }

    /**
     * Reads the revision from the revision parameter; a value that prints as an empty string is
     * treated as absent, so the caller gets either a usable revision string or null, never "".
     */
    private static String getModuleRevision(JSExportConfiguration config) {
        Map<String, JSExportParameter> params = config.getParams();
        JSExportParameter parameter = null;
        if (params != null && (parameter = params.get(PARAM_REVISION)) != null) {
            Object value = parameter.getDefaultValue();
            if (value != null) {
                String revision = String.valueOf(value);
                return !ObjectUtils.emptyString(revision) ? revision : null;
            }
        }
        return null;
    }

    /**
     * Precondition: config must be a JSMatrixExportConfiguration, or the cast throws
     * ClassCastException; startExportImpl sends here every request that is neither module nor
     * tree.
     */
    private static IExportConfiguration handleFlatExport(final JSExportConfiguration config, IScope scope, IExportTemplate template, Map params,
            IDataService dataService) {

        JSMatrixExportConfiguration matrixConfig = (JSMatrixExportConfiguration) config;
        TrMatrixQuery rowFilter = matrixConfig.getRowFilter();
        TrMatrixQuery colFilter = matrixConfig.getColFilter();
        MatrixExportConfiguration configuration = new MatrixExportConfiguration(
                config.getCharset(), getExportFields(config, scope), template, params
                );
        
        // Rows and columns each come from their own query and scope; getMatrixObjects returns
        // revisions or work items depending on each filter's revisions flag, so a matrix may mix
        // the two.
        configuration.setRows(rowFilter.query, getMatrixObjects(rowFilter, rowFilter.scope), rowFilter.revisions);
        configuration.setColumns(colFilter.query, getMatrixObjects(colFilter, colFilter.scope), colFilter.revisions);
        ILinkRoleOpt linkRole = null;
        JSEnumOption option = matrixConfig.getLinkRoles();
        // The link role is found by walking the WorkItem prototype's linkedWorkItems list type to
        // its item struct and that struct's role enum, then wrapping the client's option id in the
        // scope's enumeration; with no option the matrix gets a null link role.
        if (option != null) {
            IListType listType = (IListType) dataService.getPrototype("WorkItem").getKeyType("linkedWorkItems");
            IStructType structType = (IStructType) listType.getItemType();
            IEnumType enumType = (IEnumType) structType.getKeyType("role");
            IEnumeration enumeration = dataService.getEnumerationForEnumId(enumType, PObjectDataProvider.scopeToContextId(scope));
            linkRole = (ILinkRoleOpt) enumeration.wrapOption(option.id);
        }

        configuration.setLinkRole(linkRole);
        return configuration;
    }

    private static IExportConfiguration handleTreeExport(JSTreeExportConfiguration treeConfig, @SuppressWarnings("rawtypes") IScope scope, IExportTemplate template, Map params, IDataService dataService) {
        WITreeQuery filter = treeConfig.getFilter();
        // A standalone filter query is used as sent; otherwise the scope is folded into the query,
        // so the same filter gives different results in different scopes.
        String queryWithScope = treeConfig.hasStandaloneFilterQuery() ? filter.query : PObjectTableDataProvider.handleScopeToQuery(scope, filter.query);
        IPersistencePolicy persistencePolicy = dataService.getPersistencePolicy();

        Object exportConfiguration;
        // Three cases in priority order: any document paths make a module tree, even if flat is
        // also set; a flat filter makes a table of readable work items; anything else makes a
        // lazily built work item tree.
        if (filter.moduleDSPaths != null) {
            exportConfiguration = handleModuleExport(treeConfig, scope, template, params, filter, queryWithScope);
        } else if (filter.flat) {
            // The table holds only work items the persistence policy lets the user read, in the
            // filter's sort order.
            IPObjectList workitems = getAccessibleObjects(trackerService.queryWorkItems(queryWithScope, filter.sorting), persistencePolicy);
            exportConfiguration = new TableExportConfiguration(workitems, queryWithScope, treeConfig.getCharset(),
                    getExportFields(treeConfig, scope), template, params);
        } else {
            TreeQuery treeQuery = TrackerTreeTableDataProvider.convertTreeQuery(filter, scope);
            IPObjectTree tree = new WorkItemTree(treeQuery);
            exportConfiguration = new TreeExportConfiguration(tree, queryWithScope, treeConfig.getCharset(),
                    getExportFields(treeConfig, scope), template, params);
        }
        return (IExportConfiguration) exportConfiguration;
    }

    /**
     * Builds one tree whose roots are the root nodes of each listed document, appended in the
     * order of the paths, so two documents give the roots of the first followed by those of the
     * second.
     */
    private static IExportConfiguration handleModuleExport(final JSExportConfiguration config, @SuppressWarnings("rawtypes") IScope scope, IExportTemplate template, Map params, WITreeQuery filter,
            String query) {
        List<TreeNode> rootNodesInput = new ArrayList<>();
        for (Object element : filter.moduleDSPaths) {
            String dsPath = (String) element;
            ILocation moduleLocation = ModulesDataProvider.getRelativeModuleLocationFromDsPath(dsPath);
            // Every document is looked up in the project of the current scope, so a path is always
            // resolved relative to that one project.
            IModule module = ModulesDataProvider.getModuleManager().getModule(projectService.getProject(scope.getProjectId()), moduleLocation);
            TreeQuery treeQuery = new TreeQuery(module);
            rootNodesInput.addAll(TreeCreator.getInstance(treeQuery).create());
        }
        
        // Root nodes are already built above, so this tree only wraps them; getRootNodes returns
        // that same list on every call.
        IPObjectTree tree = new IPObjectTree() { // anonymous tree

            int computedDepth;
            private List<TreeNode> rootNodes;

            // Walks every node of every root and keeps the greatest depth seen; computedDepth
            // starts at 0 and is not reset, so a tree with no roots reports 0 and repeated calls
            // only ever return the same or a larger value.
            @Override
            public int getDepth() {
                getRootNodes();
                for (TreeNode treeNode : rootNodes) {
                    treeNode.accept(new IVisitor() {

                        @Override
                        public boolean visit(TreeNode node, int depth) {
                            if (depth > computedDepth) {
                                computedDepth = depth;
                            }
                            return true;
                        }
                    });
                }
                return computedDepth;
            }

            @Override
            public List getRootNodes() {
                if (rootNodes == null) {
                    rootNodes = rootNodesInput;
                }
                return rootNodes;
            }

        };
        IExportConfiguration cfg = new TreeExportConfiguration(tree, query, config.getCharset(),
                getExportFields(config, scope), template, params);
        return cfg;
    }


    /**
     * The scope passed in is the matrix filter's own scope, not the page's; with revisions set, it
     * is not used at all.
     */
    private static IPObjectList getMatrixObjects(TrMatrixQuery matrixQuery, @SuppressWarnings("rawtypes") IScope scope) {
        IPersistencePolicy persistencePolicy = trackerService.getDataService().getPersistencePolicy();
        if (matrixQuery.revisions) {
            IDataService dataService = trackerService.getDataService();
            IPrototype revisionProto = dataService.getPrototype("Revision");
            // Revisions are searched with the query as sent, without the scope, sorted by
            // "~created.2" and with revisionsCount passed to the search, then reduced to the ones
            // the user may read.
            return getAccessibleObjects(dataService.searchInstances(revisionProto, matrixQuery.query, "~created.2", matrixQuery.revisionsCount), persistencePolicy);
        }
        String query = PObjectTableDataProvider.handleScopeToQuery(scope, matrixQuery.query);

        // Work items are sorted by "~id" so matrix rows and columns come out in a stable id order.
        return getAccessibleObjects(trackerService.queryWorkItems(query, "~id"), persistencePolicy);
    }

    /**
     * Keeps only the instances the persistence policy allows the user to read, in their original
     * order; forget is called on every instance, readable or not, after it has been checked.
     */
    private static IPObjectList getAccessibleObjects(IPObjectList list, IPersistencePolicy persistencePolicy) {
        final List<IPObject> accessible = new ArrayList<>(list.size());
        for (Object obj : list) {
            IPObject instance = (IPObject) obj;
            if (persistencePolicy.canReadInstance(instance)) {
                accessible.add(instance);
            }
            instance.forget();
        }

        return (IPObjectList) new PObjectList(trackerService.getDataService(), accessible);
    }

    /**
     * An export counts as successful only once it has finished and reports success, so a running
     * export is never reported as successful; the status message stays null until the export is
     * finished and has a result.
     */
    private static JSExport toJSExport(IExport export) {
        IUser author = export.getAuthor();
        String authorId = author != null ? author.getId() : null;
        boolean successful = export.isFinished() && export.isSuccessful();
        String statusMessage = null;
        if (export.isFinished() && export.getExportResult() != null) {
            statusMessage = export.getExportResult().getMessage();
        }
        return new JSExport(export.getExportId(), export.isFinished(), successful, authorId, statusMessage);
    }

    /**
     * Turns each exporter descriptor for the export type into a client-side exporter, skipping any
     * the tracker policy does not allow, and attaches templates, visible parameters and the fields
     * the exporter cannot write.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static Collection getExporters(List allFields, String exportType,
            @SuppressWarnings("rawtypes") IScope scope, WITreeQuery filter) {
        IExportManager exportManager = trackerService.getExportManager();
        Collection descriptors = exportManager.getExporterDescriptors(exportType);
        Collection result = new ArrayList(descriptors.size());
        IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
        for (Iterator iter = descriptors.iterator(); iter.hasNext();) {
            IExporterDescriptor descriptor = (IExporterDescriptor) iter.next();
            // An exporter supports changing the read-only flag only when it has a field export
            // capability that says it can export read-only fields.
            boolean supportReadOnlyChange = descriptor.getFieldExportCapability() != null
                    && descriptor.getFieldExportCapability().canExportReadOnly();
            JSExporter exporter = new JSExporter(descriptor.getId(), descriptor.getLabel(), descriptor.getHint(),
                    descriptor.isCharsetSelectable(), supportReadOnlyChange
                    );
            
            Collection<String> wordExcelExporters = Arrays.asList("excel", "word", "xlsx");
            // Each branch drops an exporter from the result when its id belongs to a feature the
            // tracker policy turns off; exporters with ids not listed here are always kept.
            if (wordExcelExporters.contains(descriptor.getId())
                    && !trackerService.getTrackerPolicy().canUseWordExcelExport()) {
                continue;
            } else if ("word".equals(descriptor.getId()) && !trackerService.getTrackerPolicy().canUseWordExcelExport()) {
                continue;
            } else if ("excelLiveDoc".equals(descriptor.getId()) && !trackerService.getTrackerPolicy().canUseExportToLivedocs()) {
                continue;
            } else if ("wordLiveDoc".equals(descriptor.getId()) && !trackerService.getTrackerPolicy().canUseExportToLivedocs()) {
                continue;
            } else if ("project".equals(descriptor.getId()) && !trackerService.getTrackerPolicy().canUseMSProjectImpExp()) {
                continue;
            } else if ("excelTraceabilityReport".equals(descriptor.getId()) && !trackerService.getTrackerPolicy().canUseExcelTraceabilityReportExport()) {
                continue;
            } else if (("xmlExportHtml".equals(descriptor.getId()) ||  "pdfExport".equals(descriptor.getId())
                    || "rtfExport".equals(descriptor.getId()) || "xmlExportTxt".equals(descriptor.getId())
                    || "xmlExportXml".equals(descriptor.getId()))
                        && !trackerService.getTrackerPolicy().canUseXmlExport()) {
                continue;
            }

            exporter.setTemplateExporter(descriptor.isTemplateExporter());
            exporter.setFieldsExporter(descriptor.isFieldsExporter());
            // Templates are loaded only for template exporters, using the scope's context, so
            // project templates appear only in project scope.
            if (descriptor.isTemplateExporter()) {
                List<IExportTemplate> templates = exportManager.getTemplates(descriptor, contextId);
                List<JSExportTemplate> jsTemplates = new ArrayList<>();
                for (IExportTemplate template : templates) {
                    jsTemplates.add(toJSExportTemplate(template));
                }

                exporter.setTemplates(jsTemplates);
            }

            Collection params = new ArrayList();
            Iterator iterator = descriptor.getParameterDescriptors().iterator();

            while (iterator.hasNext()) {
                IParameterDescriptor p = (IParameterDescriptor) iterator.next();

                // When durations are always exported as decimal hours, that parameter is hidden
                // because startExportImpl forces it on anyway.
                if (Duration.useDecimalHoursDurationFormat &&
                        PARAM_DURATIONS_AS_HOURS.equals(p.getId())) {
                    continue;
                }
                // Since the condition requires moduleStructure to be true, it reduces to: a module
                // is in scope, the filter shows document structure, the query is empty, and depth
                // is zero or less; only then is the structure change parameter offered, because
                // otherwise the export would not show the document's full structure.
                if (p.getId().equals(PARAM_ALLOW_DOCUMENT_STRUCTURE_CHANGES)) {
                    IModule module = ModulesDataProvider.getModule(scope);
                    if (module != null && filter.moduleStructure && ObjectUtils.emptyString(filter.query) && (!filter.moduleStructure || filter.depth <= 0)) {
                        params.add(new JSExportParameter(p.getId(), p.getLabel(), p.getType().getName(),
                                p.getDefaultValue(), p.getSwitchedOnAlert()));
                    }
                } else {
                    params.add(new JSExportParameter(p.getId(), p.getLabel(), p.getType().getName(),
                            p.getDefaultValue(), p.getSwitchedOnAlert()));
                }
            }
            exporter.setParameters(params);
            List notExportableFields = new ArrayList();

            // Only fields exporters report unexportable fields; for other exporters the list stays
            // empty.
            if (descriptor.isFieldsExporter()) {
                for (Iterator iterator1 = allFields.iterator(); iterator1.hasNext();) {
                    String fieldId = (String) iterator1.next();
                    if (!descriptor.canExportField(fieldId)) {
                        notExportableFields.add(fieldId);
                    }
                }

            }
            exporter.setNotExportableFields(notExportableFields);
            result.add(exporter);
        }
        return result;
    }

    /**
     * Returns true only when the exporter has a field export capability and it says the field,
     * given its type in this context, can only be exported read-only; with no capability every
     * field may be editable.
     */
    private static boolean isAlwaysReadOnly(String fieldId, IExporterDescriptor exporterDescriptor, IContextId contextId) {
        IType fieldType = TypeHelper.getFieldType(fieldId, contextId, trackerService.getDataService());
        
        IFieldExportCapability fieldExportCapability = exporterDescriptor.getFieldExportCapability();
        
        if (fieldExportCapability != null) {
            boolean canExportOnlyReadOnly = fieldExportCapability.canExportOnlyReadOnly(fieldId, fieldType);
            if (canExportOnlyReadOnly) {
                return true;
            }
        }
        return false;
    }

    public static JSExportTemplate toJSExportTemplate(IExportTemplate template) {
        // A template counts as a project template when its context has a context name; otherwise
        // it is treated as global.
        boolean projectTemplate = template.getContextId().getContextName() != null;
        
        JSExportTemplate result = new JSExportTemplate(template.getName(),
                template.getLocation().getLastComponent(), template.getLabel(), projectTemplate);
        result.iconUrl = getIconFromName(template.getName());
        return result;
    }

    /**
     * Picks an icon by file extension, case-insensitively: "Spec.DOCX" gives "docx" and the Word
     * icon; a name without a dot makes lastIndexOf return -1, so substring(0) takes the whole
     * name, and a null or unknown name gets the generic icon.
     */
    private static String getIconFromName(String name) {
        if (name != null) {
            String extension = name.toLowerCase().substring(name.lastIndexOf(".") + 1);
            if ("doc".equals(extension) || "docx".equals(extension)) {
                return "/cydevia/ria/images/documents/type_big_word.gif";
            }
            if ("xls".equals(extension) || "xlsx".equals(extension)) {
                return "/cydevia/ria/images/documents/type_big_excel.gif";
            }
        }

        return "/cydevia/ria/images/documents/type_big_generic.gif";
    }

    /**
     * Lists every charset name the running JVM supports, in the sorted order of availableCharsets.
     */
    private static Collection getCharsets() {
        return new ArrayList<>(Charset.availableCharsets().keySet());
    }

    /**
     * Tree of work items built lazily from a tree query: getRootNodes creates the roots on first
     * use and reuses them, and getDepth computes the deepest visited level once and caches it.
     */
    static class WorkItemTree implements IPObjectTree {

        private TreeQuery treeQuery;
        private List<TreeNode> rootNodes;
        /**
         * -1 marks the depth as not yet computed; if there are no roots the visitor never runs,
         * the value stays -1 and getDepth returns -1.
         */
        int computedDepth = -1;

        public WorkItemTree(TreeQuery treeQuery) {
            this.treeQuery = treeQuery;
        }

        @Override
        public int getDepth() {
            if (computedDepth == -1) {
                getRootNodes();
                for (TreeNode treeNode : rootNodes) {
                    treeNode.accept(new IVisitor() {

                        @Override
                        public boolean visit(TreeNode node, int depth) {
                            if (depth > computedDepth) {
                                computedDepth = depth;
                            }
                            return true;
                        }
                    });
                }
            }
            return computedDepth;
        }

        @Override
        public List getRootNodes() {
            if (rootNodes == null) {
                rootNodes = TreeCreator.getInstance(treeQuery).create();
            }
            return rootNodes;
        }

    }

    /**
     * Stores the uploaded file as template content for the exporter in the scope's context, with
     * override passed on to the export manager, then returns the exporter's template list after
     * the change.
     */
    public static List<JSExportTemplate> setTemplateContent(String name, String path, @SuppressWarnings("rawtypes") IScope scope, String descriptorId, boolean override) {
        
        IExportManager exportManager = trackerService.getExportManager();
        IExporterDescriptor exporterDescriptor = exportManager.getExporterDescriptor(descriptorId);
        IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
        exportManager.setTemplateContent(exporterDescriptor, name, contextId, getContent(path), override);
        return getTemplates(exportManager, exporterDescriptor, contextId);
    }

    /**
     * Resolves the path inside the upload folder by canonical paths and refuses, with
     * FileNotFoundException, any result that is the folder itself or lies outside it, so
     * "a/../b.docx" is allowed but "../x.docx" is not; every IO failure, including that one, is
     * rethrown as WrapperException.
     */
    private static InputStream getContent(String filePath) {
        try {
            File folder = new File(FileUploadServlet.getUploadFolder(), "").getCanonicalFile();
            File file = new File(FileUploadServlet.getUploadFolder(), filePath).getCanonicalFile();
            if (file.equals(folder) || !file.toPath().startsWith(folder.toPath())) {
                throw new FileNotFoundException(filePath);
            }
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new WrapperException(e);
        } catch (IOException e) {
            throw new WrapperException(e);
        }
    }

    /**
     * Deletes the named template of the exporter in the scope's context and returns the list of
     * templates that remain, so the client needs no second request.
     */
    public static List<JSExportTemplate> deleteTemplate(String descriptorId, String templateName, 
            @SuppressWarnings("rawtypes") IScope scope) {
        
        IExportManager exportManager = trackerService.getExportManager();
        IExporterDescriptor exporterDescriptor = exportManager.getExporterDescriptor(descriptorId);
        IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
        exportManager.deleteTemplate(exporterDescriptor, templateName, contextId);
        return getTemplates(exportManager, exporterDescriptor, contextId);
    }

    private static List<JSExportTemplate> getTemplates(IExportManager exportManager, IExporterDescriptor exporterDescriptor, IContextId contextId) {
        List<IExportTemplate> templates = exportManager.getTemplates(exporterDescriptor, contextId);
        List<JSExportTemplate> result = new ArrayList<>();
        for (IExportTemplate template : templates) {
            result.add(toJSExportTemplate(template));
        }
        
        return result;
    }

    /**
     * Lists the fields a stored template exports; removable and read-only come from the template,
     * while always read-only is recomputed from the template's exporter and the field's type in
     * this context.
     */
    public static ArrayList<JSExportField> getTemplateFields(String descriptorId, String name, @SuppressWarnings("rawtypes") IScope scope) {
        IExportManager exportManager = trackerService.getExportManager();
        IExporterDescriptor exporterDescriptor = exportManager.getExporterDescriptor(descriptorId);
        IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
        IExportTemplate template = exportManager.getTemplate(exporterDescriptor, name, contextId);
        ArrayList<JSExportField> result = new ArrayList<>();
        // Fields are read from the template for the scope's context, so the same template can give
        // different field names in different projects.
        List<IExportField> exportFields = template.getExportFields(contextId);
        for (IExportField iExportField : exportFields) {
            JSExportField field = new JSExportField();
            field.id = iExportField.getFieldId();
            field.name = iExportField.getFieldName();
            field.isRemovable = iExportField.isRemovable();
            field.isReadOnly = iExportField.isReadOnly();
            
            field.isAlwaysReadOnly = isAlwaysReadOnly(iExportField.getFieldId(), exporterDescriptor, contextId);
            
            result.add(field);
        }
        
        return result;
    }
}
