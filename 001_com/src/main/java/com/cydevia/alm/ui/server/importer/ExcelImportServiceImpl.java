/*
 * Serves the Excel import dialog over RPC. It opens a workbook from the upload folder and reads
 * any saved import template, then builds the dialog's parameters and an editable model of work
 * item rules, field oracles and condition choices. Going back, the model is turned into an
 * ExcelImportConfiguration through persistor callbacks in createConfiguration, which preview,
 * startImport and saveConfiguration all share; loading runs the other way through loader callbacks
 * in loadRuleModel. Uploaded files are opened and preview folders created only through
 * getUploadedFile, and removeTempFile deletes both the upload and its "_dir" folder.
 */
package com.cydevia.alm.ui.server.importer;

import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerPolicy;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.importer.IImportInfo;
import com.cydevia.alm.tracker.importer.IImportManager;
import com.cydevia.alm.tracker.importer.IImportTemplate;
import com.cydevia.alm.tracker.importer.IImporterDescriptor;
import com.cydevia.alm.tracker.importer.ImportConfiguration;
import com.cydevia.alm.tracker.importer.conditions.IConditionsRegistry;
import com.cydevia.alm.tracker.importer.conditions.ITextConditionDescriptor;
import com.cydevia.alm.tracker.importer.excel.ExcelImportConfiguration;
import com.cydevia.alm.tracker.importer.excel.ExcelImportConfiguration.CellCondition;
import com.cydevia.alm.tracker.importer.excel.ExcelImportConfiguration.DocumentLevel;
import com.cydevia.alm.tracker.importer.excel.ExcelImportConfiguration.FieldRule;
import com.cydevia.alm.tracker.importer.excel.ExcelImportConfiguration.RowCondition;
import com.cydevia.alm.tracker.importer.excel.ExcelImportConfiguration.RuleCondition;
import com.cydevia.alm.tracker.importer.excel.ExcelImportConfiguration.TestStepsRowCondition;
import com.cydevia.alm.tracker.importer.excel.ExcelImportConfiguration.WorkItemRule;
import com.cydevia.alm.tracker.importer.excel.ExcelImportContext;
import com.cydevia.alm.tracker.importer.excel.IExcelImportService;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.internal.importer.WorkItemImportResult;
import com.cydevia.alm.tracker.internal.importers.excel.ExcelDocument;
import com.cydevia.alm.tracker.internal.importers.excel.ExportField;
import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.ImportDataProvider;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.alm.ui.client.importer.ExcelImportService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.shared.importer.ExcelImportColumnInfo;
import com.cydevia.alm.ui.shared.importer.ExcelImportColumnRuleModel;
import com.cydevia.alm.ui.shared.importer.ExcelImportConditionDescriptor;
import com.cydevia.alm.ui.shared.importer.ExcelImportConditionModel;
import com.cydevia.alm.ui.shared.importer.ExcelImportConditionOracle;
import com.cydevia.alm.ui.shared.importer.ExcelImportData;
import com.cydevia.alm.ui.shared.importer.ExcelImportFieldOracle;
import com.cydevia.alm.ui.shared.importer.ExcelImportFieldOracle.FieldInfo;
import com.cydevia.alm.ui.shared.importer.ExcelImportFieldOracleImpl;
import com.cydevia.alm.ui.shared.importer.ExcelImportModel;
import com.cydevia.alm.ui.shared.importer.ExcelImportWorkItemRuleModel;
import com.cydevia.alm.ui.shared.importer.ExcelImportWorkItemRuleModel.HierarchyType;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.spi.service.Log4jLogger;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.service.repository.driver.DriverException;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;
import com.cydevia.portal.internal.server.navigation.TestManagementServiceAccessor;
import com.cydevia.portal.internal.server.navigation.WikiTreeProvider;
import com.cydevia.portal.server.AllowedValuesDataProvider;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.server.TransformerContext;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExcelImportServiceImpl extends RPCServlet implements ExcelImportService {

    /**
     * Default work item fields never offered in the field oracles, even when their type is
     * importable and they are writable; addDefaultFields checks this list after the type and
     * read-only tests.
     */
    private static final List<String> EXCLUDED_FIELDS = Arrays.asList("type", "previousStatus", "autoSuspect");

    private static final Logger logger = Logger.getLogger(ExcelImportServiceImpl.class);

    /**
     * Platform services are looked up once, when the class is loaded, and shared by every request
     * this servlet handles.
     */
    private static final IExcelImportService service = (IExcelImportService) PlatformContext.getPlatform().lookupService(IExcelImportService.class);
    private static ITrackerService trackerService = PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);
    private static ICustomFieldsService customFieldsService = PlatformContext.getPlatform().lookupService(ICustomFieldsService.class);
    private static IConditionsRegistry conditionsRegistry = PlatformContext.getPlatform().lookupService(IConditionsRegistry.class);

    @Override
    public Params getParams(String filePath, String configurationId, IScope scope) {
        // Parses the upload, loads the named template when one is given, and derives the dialog
        // parameters from both; a null configurationId yields the built-in defaults only.
        IExcelImportService.IExcelDocument excelDocument = getExcelDocument(filePath);
        final ExcelImportConfiguration config = getImportConfiguration(configurationId,
                                      scope);
        return getParams(filePath, excelDocument, config, scope);
    }

    private ExcelImportConfiguration getImportConfiguration(String configurationId, IScope scope) {
        // Stays null when no configurationId is given. Otherwise the named excel template is read
        // in the scope's context and its work item types are checked before it is returned, so an
        // unknown type becomes a user-facing error before any model is built.
        ExcelImportConfiguration config = null;
        if (configurationId != null) {
            IImportManager importManager = trackerService.getImportManager();
            IImporterDescriptor imp = importManager.getImporterDescriptor("excel");
            IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
            IImportTemplate template = trackerService.getImportManager().
                    getTemplate(imp, configurationId, contextId);
            config = service.readConfiguration(template.getContent());
            if (config != null) {
                checkTypes(config, scope);
            }
        }
        return config;
    }

    // Rejects configurations whose rules refer to work item types unknown in the project
    protected void checkTypes(ExcelImportConfiguration config, IScope scope) {
        // Collects every type id of the project's work item type enumeration, plus "heading",
        // since document imports can map rows to the heading type that createOracles and
        // getModelInternal add apart from that enumeration.
        ITrackerProject project = trackerService.getTrackerProject(scope.getProjectId());
        List<ITypeOpt> types = project.getWorkItemTypeEnum().getAllOptions();
        Set<String> typeIds = new HashSet<String>();
        typeIds.add("heading");
        for (IEnumOption type : types) {
            typeIds.add(type.getId());
        }

        List<WorkItemRule> rules = config.getWorkItemRules();
        // Fails on the first rule whose type id is not collected above. For example, a rule for
        // type "defect" in a project whose types are only "task" and "requirement" throws the
        // localized undefined-type error.
        for (WorkItemRule rule : rules) {
            if (!typeIds.contains(rule.getWorkItemTypeId())) {
                throw new UserFriendlyRuntimeException(Localization.getString("dialog.excelImport.undefinedWorkItemTypeError"));
            }
        }
    }

    private Params getParams(String filePath, final IExcelImportService.IExcelDocument document, final ExcelImportConfiguration config, IScope scope) {
        // Defaults come first: the first sheet (null if the workbook has none), start cell A2, a
        // header row, and value splitting on. A configuration, when present, then replaces each of
        // them.
        Params params = new Params();
        params.filePath = filePath;
        params.scope = scope;
        params.sheetNames = new ArrayList<String>(document.getSheetNames());
        params.sheetName = !params.sheetNames.isEmpty() ? params.sheetNames.get(0) : null;
        params.startCell = "A2";
        params.tableWithHeader = true;
        params.splitValues = true;
        if (config != null) {
            params.sheetName = config.getSheetName();
            params.startCell = config.getStartCell();
            params.tableWithHeader = config.isTableWithHeader();
            params.splitValues = config.isSplitValues();
            // Document mode is on exactly when the template names a document; a null or empty
            // document name keeps a plain work item import.
            params.asDocument = !JSSharedUtil.isEmptyString(config.getDocumentName());
            params.documentName = config.getDocumentName();
            params.documentSpace = config.getDocumentSpace();
            // A template sheet name that the uploaded workbook does not contain is rejected with a
            // localized error, while an empty sheet name passes unchecked.
            if (!JSSharedUtil.isEmptyString(params.sheetName) && !params.sheetNames.contains(params.sheetName)) {
                throw new UserFriendlyRuntimeException(Localization.getString("dialog.excelImport.invalidSheetError"));
            }
        }
        String projectId = scope.getProjectId();
        // Document spaces, document types and the create-document permission are filled on every
        // call, with or without a configuration, so the dialog can always offer a document import.
        params.documentSpaces = WikiTreeProvider.getSpaces(scope);
        params.documentTypes = ModulesDataProvider.getDocumentTypes(projectId);
        
        params.canCreateDocument = trackerService.getTrackerPolicy().canCreateDocument(PObjectDataProvider.scopeToContextId(scope));
        return params;
    }

    @Override
    public ExcelImportModel getModel(final String filePath, final String configName, final Params params, final ExcelImportModel model) {
        // Parses the upload again and re-reads the template on each call; a non-null model passed
        // in replaces the template's rules inside getModelInternal.
        return new TransactionalExecuter<ExcelImportModel>(){

            @Override
            public ExcelImportModel executeImpl() {
                IExcelImportService.IExcelDocument excelDocument = getExcelDocument(filePath);
                ExcelImportConfiguration config = getImportConfiguration(configName, params.scope);
                return getModelInternal(config, excelDocument, params, model);
            }
        }.execute();
    }

    /**
     * Each registered text condition yields two entries, keyed "+id" and "-id", the second
     * carrying the negative name and tooltip. The client thus picks negation as a separate choice,
     * and the map keeps the registry's order.
     */
    private LinkedHashMap<String, ExcelImportConditionDescriptor> getAllowedConditions() {
        List<ITextConditionDescriptor> descriptors = conditionsRegistry.getTextConditionDescriptors();
        LinkedHashMap<String, ExcelImportConditionDescriptor> result = new LinkedHashMap<String, ExcelImportConditionDescriptor>();
        for (ITextConditionDescriptor descriptor : descriptors) {
            String id = descriptor.getId();
            boolean hasArgument = descriptor.hasArgument();
            result.put(getConditionId(id, false), new ExcelImportConditionDescriptor(descriptor.getName(), descriptor.getTooltip(), hasArgument));
            result.put(getConditionId(id, true), new ExcelImportConditionDescriptor(descriptor.getNegativeName(), descriptor.getNegativeTooltip(), hasArgument));
        }
        return result;
    }

    /**
     * Unprefixed condition ids, used by loadRuleModel to reject stored conditions whose id the
     * registry does not know.
     */
    private Set<String> getAllowedConditionIds() {
        List<ITextConditionDescriptor> descriptors = conditionsRegistry.getTextConditionDescriptors();
        Set<String> result = new LinkedHashSet<String>();
        for (ITextConditionDescriptor descriptor : descriptors) {
            result.add(descriptor.getId());
        }
        return result;
    }

    /**
     * Encodes negation as a one-character prefix: id "abc" gives "+abc", or "-abc" when negative.
     * setConditionId in addConditionImpl strips exactly one character, so both sides depend on
     * this single-character prefix.
     */
    protected static String getConditionId(String id, boolean negative) {
        return (negative ? "-" : "+") + id;
    }

    private LinkedHashMap<JSTypeOption, ExcelImportFieldOracle> createOracles(final Params params) {
        // Builds one field oracle per work item type, keyed by the type's JS form and ordered as
        // the project's enumeration. The heading type is appended last when
        // getHeadingTypeIfApplicable returns it.
        LinkedHashMap<JSTypeOption, ExcelImportFieldOracle> result = new LinkedHashMap<JSTypeOption, ExcelImportFieldOracle>();
        String projectId = params.scope.getProjectId();
        ITrackerProject project = trackerService.getTrackerProject(projectId);
        List<ITypeOpt> types = new ArrayList<ITypeOpt>(project.getWorkItemTypeEnum().getAllOptions());
        ITypeOpt heading = getHeadingTypeIfApplicable(params, project);
        if (heading != null) {
            types.add(heading);
        }
        for (Object object : types) {
            ITypeOpt type = (ITypeOpt) object;
            final JSTypeOption jsType = (JSTypeOption) AbstractTransformer.transformEnumValueToJS(type);
            result.put(jsType, createOracle(project, type));
        }
        return result;
    }

    @Nullable
    private ITypeOpt getHeadingTypeIfApplicable(@NotNull final Params params, @NotNull final ITrackerProject project) {
        // Returns the module manager's heading type only for a document import, and only when that
        // type reports itself as phantom. In every other case it returns null, and callers add
        // nothing.
        if (params.asDocument) {
            ITypeOpt headingType = trackerService.getModuleManager().getHeadingType(project);
            if (headingType.isPhantom()) {
                return headingType;
            }
        }
        return null;
    }

    private ExcelImportFieldOracle createOracle(ITrackerProject project, ITypeOpt wiType) {
        // Labels are collected into fieldLabels from default fields, custom fields and, if the
        // tracker policy allows, test step fields. They are sorted only once all are in, while
        // enum allowed values go into the oracle during collection.
        ExcelImportFieldOracleImpl oracle = new ExcelImportFieldOracleImpl();
        LinkedHashMap<String, FieldInfo> fieldLabels = new LinkedHashMap<String, FieldInfo>();
        List<String> testStepFieldIds = new ArrayList<String>();
        addDefaultFields(project, wiType, oracle, fieldLabels);
        addCustomFields(project, wiType, oracle, fieldLabels);
        ITrackerPolicy trackerPolicy = project.getTrackerService().getTrackerPolicy();
        if (trackerPolicy.canUseExcelImportOfTestSteps()) {
            addTestStepFields(project, wiType, fieldLabels, testStepFieldIds);
        }
        // Test step ids are flagged only after collection, using the ids addTestStepFields
        // recorded, so the oracle can tell these pseudo-fields from real fields.
        for (String id : testStepFieldIds) {
            oracle.setTestStepField(id);
        }
        sortAndSetFieldLabels(oracle, fieldLabels);
        return oracle;
    }

    private static void sortAndSetFieldLabels(@NotNull ExcelImportFieldOracleImpl oracle, @NotNull LinkedHashMap<String, FieldInfo> fieldLabels) {
        List<Entry<String, FieldInfo>> list = new ArrayList<Entry<String, FieldInfo>>(fieldLabels.entrySet());
        // Labels compare with String.compareTo, so the order is case-sensitive: "Zeta" sorts
        // before "alpha". Collections.sort is stable, so equal labels keep the order in which they
        // were collected.
        Collections.sort(list, new Comparator<Entry<String, FieldInfo>>() {
            @Override
            public int compare(Entry<String, FieldInfo> o1, Entry<String, FieldInfo> o2) {
                return o1.getValue().getLabel().compareTo(o2.getValue().getLabel());
            }
        });
        for (Entry<String, FieldInfo> entry : list) {
            oracle.setFieldLabel(entry.getKey(), entry.getValue());
        }
    }

    private void addCustomFields(ITrackerProject project, ITypeOpt wiType, ExcelImportFieldOracleImpl oracle, LinkedHashMap<String, FieldInfo> fieldLabels) {
        // Fields defined for every type (null type) are read first, then those for this type. A
        // type-specific field with the same id overwrites the earlier label in fieldLabels, and
        // its allowed values are loaded a second time.
        List<ICustomField> customFields = new ArrayList<ICustomField>();
        customFields.addAll(customFieldsService.getDefinedCustomFields("WorkItem",
                project.getContextId(),
                null));
        customFields.addAll(customFieldsService.getDefinedCustomFields("WorkItem",
                project.getContextId(),
                wiType));
        for (ICustomField customField : customFields) {
            String fieldId = customField.getId();
            IType fieldType = customField.getType();
            // A field whose type the import service cannot handle is skipped completely: it gets
            // neither a label nor allowed values.
            if (service.canImportFieldOfType(fieldType)) {
                fieldLabels.put(fieldId, new ExcelImportFieldOracleImpl.FieldInfoImpl(customField.getName(), null));
                handleEnumAllowedValues(oracle, project, wiType, fieldId, fieldType);
            }
        }
    }

    private void addDefaultFields(ITrackerProject project, ITypeOpt wiType, ExcelImportFieldOracleImpl oracle, LinkedHashMap<String, FieldInfo> fieldLabels) {
        // Walks every key of the WorkItem prototype, which covers the built-in fields; custom
        // fields come from addCustomFields.
        IPrototype prototype = dataService.getPrototype("WorkItem");
        for (String fieldId: prototype.getKeyNames()) {
            IType fieldType = prototype.getKeyType(fieldId);
            // A key is offered when its type is importable, it is writable or is "author"
            // (read-only yet still allowed), and it is not in EXCLUDED_FIELDS. Its label comes
            // from the shared field label lookup, not from the prototype.
            if (service.canImportFieldOfType(fieldType)
                    && ("author".equals(fieldId) || !prototype.isKeyReadOnly(fieldId))
                    && !EXCLUDED_FIELDS.contains(fieldId)) {
                String label = JSSharedUtil.getFieldLabel("WorkItem", fieldId);
                fieldLabels.put(fieldId, new ExcelImportFieldOracleImpl.FieldInfoImpl(label, null));
                handleEnumAllowedValues(oracle, project, wiType, fieldId, fieldType);
            }
        }
    }

    private void addTestStepFields(ITrackerProject project,
            ITypeOpt wiType,
            LinkedHashMap<String, FieldInfo> fieldLabels,
            List<String> fieldIds) {
        // Adds one pseudo-field per test step key. Each id is built by ExportField from the test
        // steps custom field id and the key id, the label is localized with the key's name, and
        // the tooltip is the key's description property. The ids also go into fieldIds for
        // createOracle.
        ITestManagementService testingService = new TestManagementServiceAccessor().getTestingService();
        ICustomField testStepsField = testingService.getTestStepsCustomField(project.getId(),
                wiType.getId());
        // Nothing is added when this type has no test steps field, or when the project returns a
        // null list of step keys.
        if (testStepsField != null) {
            List<ITestStepKeyOpt> keys = testingService.getTestStepsKeys(project.getId());
            if (keys == null) {
                return;
            }
            for (ITestStepKeyOpt key : keys) {
                ExportField field = new ExportField(testStepsField.getId(), key.getId());
                fieldIds.add(field.asString());
                String label = Localization.getString("core.import.excel.testStepFieldLabel", key.getName());
                String tooltip = key.getProperty("description");
                fieldLabels.put(field.asString(), new ExcelImportFieldOracleImpl.FieldInfoImpl(label, tooltip));
            }
        }
    }

    private void handleEnumAllowedValues(ExcelImportFieldOracleImpl oracle, ITrackerProject project, ITypeOpt wiType, String fieldId, IType fieldType) {
        // A multi-value enum list is unwrapped to its item type and the field is marked multi, so
        // the enum branch below loads options for the item type.
        if (TypeHelper.isEnumMulti(fieldType)) {
            IListType listType = (IListType) fieldType;
            fieldType = listType.getItemType();
            oracle.addMultiEnum(fieldId);
        }
        if (fieldType instanceof IEnumType) {
            IEnumType enumType = (IEnumType) fieldType;
            IEnumeration enumeration = dataService.getEnumerationForEnumId(enumType, project.getContextId());
            // Allowed values are only set when the thread has a TransformerContext; without one
            // the field keeps no enum values.
            TransformerContext context = TransformerContext.getLocalInstance();
            if (context != null) {
                IAllowedValues availableOptions = context.findEnumerationOptions(
                        (IEnumType) fieldType,
                        project.getContextId(),
                        wiType,
                        enumeration,
                        true);
                // When the context finds no options, the enumeration's options available for this
                // work item type are converted to JS and used instead.
                if (availableOptions == null) {                  
                    availableOptions = new ListAllowedValues(
                            AbstractTransformer.transformEnumCollectionToJS(enumeration.getAvailableOptions(wiType)));
                }
                oracle.setEnumAllowedValues(fieldId, availableOptions);
            }
        }
        // Categories and assignee take reference values and are marked multi, so one cell can
        // carry several of them. Author gets user references too but stays single-valued.
        if ("categories".equals(fieldId)) {
            handleReferenceAllowedValues(oracle, project, wiType, fieldId, "Category");
            oracle.addMultiEnum("categories");
        }
        if ("assignee".equals(fieldId)){
            handleReferenceAllowedValues(oracle, project, wiType, fieldId, "User");
            oracle.addMultiEnum("assignee");
        }
        if ("author".equals(fieldId)){
            handleReferenceAllowedValues(oracle, project, wiType, fieldId, "User");
        }
    }

    private void handleReferenceAllowedValues(ExcelImportFieldOracleImpl oracle, ITrackerProject project, ITypeOpt wiType, String fieldId, String prototype) {
        // Loads the reference values for the field from the given prototype ("Category" or "User"
        // in this class), scoped to the project and the work item type, and hands them to the
        // oracle as allowed values.
        IAllowedValues allowedValues = AllowedValuesDataProvider.loadReferenceAllowedValues(null,
                                             "WorkItem",
                                             project.getId(),
                                             wiType.getId(),
                                             fieldId,
                                             prototype,
                                             true);
        oracle.setEnumAllowedValues(fieldId, allowedValues);
    }

    @NotNull
    private static InputStream getContent(@NotNull final String filePath) {
        // Opens a new stream on the uploaded file for each call. Any IOException, including the
        // FileNotFoundException raised for a path outside the upload folder, is rethrown wrapped
        // in WrapperException.
        try {
            return new FileInputStream(getUploadedFile(filePath));
        } catch (IOException e) {
            throw new WrapperException(e);
        }
    }

    @NotNull
    private static File getUploadedFile(@NotNull String filePath) throws IOException {
        // Compares canonical forms, so ".." segments and symbolic links are resolved before the
        // check. For example, "x/../../etc" resolves above the upload folder and fails startsWith,
        // and "." resolves to the folder itself and is refused by the equals test. The File
        // returned is the one before canonicalization.
        File base = new File(FileUploadServlet.getUploadFolder(), ".").getCanonicalFile();
        File file = new File(FileUploadServlet.getUploadFolder(), filePath);
        File canonical = file.getCanonicalFile();
        if (canonical.equals(base) || !canonical.toPath().startsWith(base.toPath())) {
            throw new FileNotFoundException(filePath);
        }
        return file;
    }
    
    @Override
    public String preview(final String filePath, final Params params, final ExcelImportModel model) {
        return TransactionalExecuter.execute(false, new RunnableWEx<String>() {
            @Override
            public String runWEx() throws Exception {
                IExcelImportService.IExcelDocument document = service.parseDocument(getContent(filePath));
                ITrackerProject project = trackerService.getTrackerProject(params.scope.getProjectId());
                ExcelImportConfiguration configuration = createConfiguration(params, model);
                ExcelImportContext.ExcelImportContextBuilder contextBuilder = new ExcelImportContext.ExcelImportContextBuilder();
                contextBuilder.setProject(project);
                contextBuilder.setLimit(getPreviewMaxCount());
                // Images met during preview are written to the upload's "_dir" folder, which
                // PreviewImageHandler empties first.
                contextBuilder.setImageHandler(new PreviewImageHandler(filePath));
                contextBuilder.setLogger(new Log4jLogger(logger));
                contextBuilder.setPreview(true);
                WorkItemImportResult result =
                      (WorkItemImportResult) service.importWorkItems(document, configuration, contextBuilder.createContext());
                List<IWorkItem> workItems = result.getCreatedWorkItems();

                // The column list starts with type and adds title when a document import builds a
                // hierarchy. It then appends the configured field ids, and removeAll first drops
                // type and title from that set so neither column appears twice.
                List<String> fieldsList = new ArrayList<String>();
                fieldsList.add("type");
                if (params.asDocument && model.importsHierarchy()) {
                    fieldsList.add("title");
                }
                List<String> importedFields = getFields(configuration);
                importedFields.removeAll(fieldsList);
                fieldsList.addAll(importedFields);

                IHTMLBuilder htmlBuilder = new HTMLBuilder();
                // The table start and header row are rendered with the first work item and the
                // table end with the last, so a single item triggers all three. With no work items
                // the loop renders nothing.
                for (int i = 0; i < workItems.size(); i++) {
                    IWorkItem workItem = workItems.get(i);
                    IJSUIObject transformed = PObjectDataProvider.transformInstance(workItem,
                            fieldsList,
                            false,
                            null,
                            null,
                            true,
                            true,
                            null);
                    if (i == 0) {
                        transformed.renderTableStart(htmlBuilder);
                        transformed.renderTableHeaderRow(htmlBuilder, fieldsList, true);
                    }
                    transformed.renderTableDataRow(htmlBuilder, fieldsList, false, true);
                    if (i + 1 == workItems.size()) {
                        transformed.renderTableEnd(htmlBuilder);
                    }
                }
                return htmlBuilder.toString();
            }
            
            // Reduces each field rule's field string to its field id through ExportField. The
            // LinkedHashSet keeps first-seen order and collapses repeats, so several rules on the
            // same field id give a single column.
            private List<String> getFields(ExcelImportConfiguration configuration) {
                Set<String> fields = new LinkedHashSet<String>();
                for (WorkItemRule workItemRule : configuration.getWorkItemRules()) {
                    for (FieldRule fieldRule : workItemRule.getFieldRules()) {
                        ExportField field = ExportField.fromString(fieldRule.getField());
                        fields.add(field.getFieldId());
                    }
                }
                return new ArrayList<String>(fields);
            }
        });
    }

    @NotNull
    private static Integer getPreviewMaxCount() {
        // Reads the system property com.cydevia.excelImport.previewMaxCount as an integer, falling
        // back to 100 when it is unset or not a valid integer.
        return Integer.getInteger("com.cydevia.excelImport.previewMaxCount", 100);
    }
    
    protected ExcelImportConfiguration createConfiguration(Params params, ExcelImportModel model) {
        // Converts dialog state into a configuration. Document properties are copied only when
        // asDocument is set, so document values left in params during a plain import are dropped.
        // model.persist drives the callbacks: each addNewRule appends a rule and returns a
        // persistor that fills it.
        ExcelImportConfiguration result = new ExcelImportConfiguration();
        result.setSheetName(params.sheetName);
        result.setStartCell(params.startCell);
        result.setTableWithHeader(params.tableWithHeader);
        result.setSplitValues(params.splitValues);
        if (params.asDocument) {
            result.setDocumentTitle(params.documentTitle);
            result.setDocumentName(params.documentName);
            result.setDocumentSpace(params.documentSpace);
            result.setDocumentType(params.documentTypeId);
        }
        final List<WorkItemRule> workItemRules = new ArrayList<WorkItemRule>();
        model.persist(new ExcelImportModel.Persistor() {
            @Override
            public ExcelImportWorkItemRuleModel.Persistor addNewRule() {
                WorkItemRule rule = new WorkItemRule();
                workItemRules.add(rule);
                return createRulePersistor(rule);
            }
        });
        result.setWorkItemRules(workItemRules);
        return result;
    }

    private ExcelImportWorkItemRuleModel.Persistor createRulePersistor(final WorkItemRule rule) {
        // The field rule list is attached to the rule before the persistor is returned, so columns
        // added later through getColumnPersistor land in the rule directly.
        final List<FieldRule> fieldRules = new ArrayList<FieldRule>();
        rule.setFieldRules(fieldRules);
        return new ExcelImportWorkItemRuleModel.Persistor() {
            @Override
            public void setType(String type) {
                rule.setWorkItemTypeId(type);
            }
            
            @Override
            public void setAllConditionsRequired(boolean allRequired) {
                RuleCondition ruleCondition = getOrCreateRuleCondition(rule);
                ruleCondition.setAllRequired(allRequired);
            }

            @Override
            public void setAllTestStepConditionsRequired(boolean allRequired) {
                RowCondition rowCondition = getOrCreateTestStepsCondition(rule);
                rowCondition.setAllRequired(allRequired);
            }

            // Rule and test step conditions are created only on first use. A rule that never
            // receives a condition or an all-required flag keeps a null condition, which
            // loadRuleModel reads as not all required and as no conditions.
            private RuleCondition getOrCreateRuleCondition(WorkItemRule rule) {
                RuleCondition ruleCondition = rule.getRuleCondition();
                if (ruleCondition == null) {
                    ruleCondition = new RuleCondition();
                    rule.setCondition(ruleCondition);
                }
                return ruleCondition;
            }

            private RowCondition getOrCreateTestStepsCondition(WorkItemRule rule) {
                TestStepsRowCondition ruleCondition = rule.getOrCreateTestStepsImport().getCondition();
                if (ruleCondition == null) {
                    ruleCondition = new TestStepsRowCondition();
                    rule.getOrCreateTestStepsImport().setCondition(ruleCondition);
                }
                return ruleCondition;
            }
            
            @Override
            public ExcelImportConditionModel.Persistor addCondition() {
                RuleCondition ruleCondition = getOrCreateRuleCondition(rule);
                return addConditionImpl(ruleCondition);
            }

            @Override
            public ExcelImportConditionModel.Persistor addTestStepsCondition() {
                RowCondition rowCondition = getOrCreateTestStepsCondition(rule);
                return addConditionImpl(rowCondition);
            }

            @Override
            public ExcelImportColumnRuleModel.Persistor getColumnPersistor(String column) {
                // Every call appends a new FieldRule for the column, so two calls with the same
                // column produce two rules. On loading, getColumnLoader returns only the first of
                // them.
                FieldRule fieldRule = new FieldRule();
                fieldRules.add(fieldRule);
                fieldRule.setColumn(column);
                return createColumnPersistor(fieldRule);
            }
            
            @Override
            public void setDocumentHierarchy(HierarchyType type, String column) {
                // NOT_IMPORTED and null both become a null DocumentLevel, which clears any
                // hierarchy set earlier on the rule.
                String typeString = hierarchyTypeToString(type);
                rule.setDocumentLevel(typeString != null ? new DocumentLevel(typeString, column) : null);
            }
            
            @Override
            public void setImportFromFollowingRows(boolean importFromFollowingRows) {
                rule.getOrCreateTestStepsImport().setImportFromSeparateRows(importFromFollowingRows);
            }
        };
    }

    private ExcelImportConditionModel.Persistor addConditionImpl(RowCondition ruleCondition) {
        // Shared by rule and test step conditions. The cell condition list is created on first
        // use, and each call appends one empty condition that the returned persistor then fills.
        List<CellCondition> conditions = ruleCondition.getCellConditions();
        if (conditions == null) {
            conditions = new ArrayList<CellCondition>();
            ruleCondition.setCellConditions(conditions);
        }
        final CellCondition condition = new CellCondition();
        conditions.add(condition);
        return new ExcelImportConditionModel.Persistor() {
            @Override
            public void setConditionId(String conditionId) {
                // Expects the prefixed id from getConditionId: "-abc" stores id "abc" with
                // negative true, and "+abc" stores "abc" with negative false.
                condition.setId(conditionId.substring(1));
                condition.setNegative(conditionId.startsWith("-"));
            }
            
            @Override
            public void setColumn(String column) {
                condition.setColumn(column);
            }
            
            @Override
            public void setArgument(String argument) {
                condition.setArgument(argument);
            }
        };
    }
    
    protected ExcelImportColumnRuleModel.Persistor createColumnPersistor(final FieldRule fieldRule) {
        // Passes the comment title, the enum mapping and the field id straight to the FieldRule
        // without conversion.
        return new ExcelImportColumnRuleModel.Persistor() {
            @Override public void setCommentTitle(String commentTitle) { fieldRule.setCommentTitle(commentTitle); }
            @Override public void setEnumMapping(Map<String, String> enumMapping) { fieldRule.setMapping(enumMapping); }
            @Override public void setFieldId(String id) { fieldRule.setField(id); }
        };
    }

    @Override
    public JSImportData.JSImportInfo startImport(String filePath, final Params params, final ExcelImportModel model) {
        // Serializes the dialog state into an import template and passes it to the import manager,
        // together with the upload stream and the project's context id. What is returned is the
        // import info converted by ImportDataProvider.
        IImportManager importManager = trackerService.getImportManager();
        IImporterDescriptor imp = importManager.getImporterDescriptor("excel");
        ITrackerProject project = trackerService.getTrackerProject(params.scope.getProjectId());
        ExcelImportConfiguration configuration = createConfiguration(params, model);
        IImportTemplate template = service.createImportTemplate(configuration);
        ImportConfiguration cfg = new ImportConfiguration(getContent(filePath), project.getContextId(),
                template);
        IImportInfo importInfo = importManager.startImport(imp, cfg);
        return ImportDataProvider.toJSImportInfo(importInfo);
    }

    @Override
    public void saveConfiguration(final String templateName,
            final boolean projectCfg,
            final boolean overwrite,
            final Params params,
            final ExcelImportModel model) {
        // A runtime failure whose cause chain holds a DriverException with AUTHORIZATION_FAILED
        // becomes a localized message naming the configuration folder; any other failure is
        // rethrown unchanged.
        try {
            new TransactionalExecuter<String>(){
                @Override
                public String executeImpl() {
                    saveConfigurationImpl(templateName, projectCfg, overwrite, params, model);
                    return null;
                }
            }.execute();
        } catch (RuntimeException e) {
            DriverException driverEx = ExceptionUtils.findException(e, DriverException.class);
            if (driverEx != null && driverEx.getErrorCode() == DriverException.ErrorCode.AUTHORIZATION_FAILED) {
                throw new UserFriendlyRuntimeException(Localization.getString(
                        "dialog.import.message.importSaveCfgNotAllowed",
                        Collections.singletonList(".cydevia/tracker/import_configurations/excel")));
            } else {
                throw e;
            }
        }
    }

    protected void saveConfigurationImpl(String templateName,
            boolean projectCfg,
            boolean overwrite,
            Params params,
            ExcelImportModel model) {
        // The configuration is written into memory first, and those bytes are then stored under
        // the template name. A project configuration uses the scope's context id, otherwise the
        // context id is null, and overwrite is passed on to the import manager.
        IImportManager importManager = trackerService.getImportManager();
        IImporterDescriptor imp = importManager.getImporterDescriptor("excel");
        ExcelImportConfiguration configuration = createConfiguration(params, model);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        service.writeConfiguration(configuration, baos);
        IContextId cfgContextId = projectCfg ? PObjectDataProvider.scopeToContextId(params.scope) : null;
        importManager.setTemplateContent(imp, templateName, cfgContextId, new ByteArrayInputStream(baos.toByteArray()), overwrite);
    }

    @Override
    public void removeTempFile(final String filePath) {
        try {
            // Both paths are resolved first, so if either lies outside the upload folder the
            // IOException is logged and nothing is removed. The upload entries are removed before
            // the preview folder is deleted.
            getUploadedFile(filePath);
            File tempDir = getUploadedFile(filePath + "_dir");
            FileUploadServlet.remove(filePath);
            FileUploadServlet.remove(filePath + "_dir");
            
            FileHelper.delete(tempDir);
        } catch (IOException e) {
            logger.warn("Failed to delete temp files", e);
        }
    }

    @Override
    public ExcelImportData getImportData(final String filePath, final String configName, final IScope scope) {
        // Loads the dialog for the first time. Parameters and model are built together with no
        // model template, so the rules come from the stored configuration, or a single empty rule
        // when there is none.
        return new TransactionalExecuter<ExcelImportData>() {

            @Override
            public ExcelImportData executeImpl() {
                ExcelImportConfiguration config = getImportConfiguration(configName,
                                           scope);
                IExcelImportService.IExcelDocument excelDocument = getExcelDocument(filePath);
                Params params = getParams(filePath, excelDocument, config, scope);
                ExcelImportModel model = getModelInternal(config, excelDocument, params, null);
                return new ExcelImportData(params, model);
            }
        }.execute();
    }

    private ExcelImportModel getModelInternal(ExcelImportConfiguration config, IExcelImportService.IExcelDocument excelDocument, Params params, ExcelImportModel modelTemplate) {
        ((ExcelDocument) excelDocument).setSplitValues(params.splitValues);
        IExcelImportService.ITableInfo tableInfo = excelDocument.getTableInfo(params.sheetName, params.startCell, params.tableWithHeader);
        List<IExcelImportService.IColumnInfo> columnsInfo = tableInfo.getColumnsInfo();
        // A table with no columns stops the dialog with the no-data message, instead of building
        // an empty model.
        if (columnsInfo.isEmpty()) {
            throw new UserFriendlyRuntimeException(Localization.getString("dialog.excelImport.message.noDataFound"));
        }
        LinkedHashMap<String, ExcelImportColumnInfo> jsColumnsInfo = new LinkedHashMap<String, ExcelImportColumnInfo>();
        for (IExcelImportService.IColumnInfo info : columnsInfo) {
            // Column values and split values are copied into ArrayLists, with null kept as null,
            // before they enter the client model keyed by column name.
            ArrayList<String> values = info.getValues() != null ? new ArrayList<String>(info.getValues()) : null;
            ArrayList<String> splittedValues = info.getSplittedValues() != null ? new ArrayList<String>(info.getSplittedValues()) : null;
            jsColumnsInfo.put(info.getName(), new ExcelImportColumnInfo(values, splittedValues));
        }
        LinkedHashMap<String, ExcelImportConditionDescriptor> allowedConditons = getAllowedConditions();
        ArrayList<String> allowedColumns = new ArrayList<String>(jsColumnsInfo.keySet());
        final ExcelImportConditionOracle conditionOracle = new ExcelImportConditionOracle(allowedConditons, allowedColumns);
        LinkedHashMap<JSTypeOption, ExcelImportFieldOracle> fieldOracles = createOracles(params);
        ITrackerService ts = PlatformContext.getPlatform().lookupService(ITrackerService.class);
        ITrackerProject project = ts.getTrackerProject(params.scope.getProjectId());
        // Selectable types are those the current user may create in the project, plus the heading
        // type for document imports. The field oracles, by contrast, cover every type option.
        ArrayList<String> allowedTypes = new ArrayList<String>();
        for (ITypeOpt type : project.can().createWorkItemOfTypes()) {
            allowedTypes.add(type.getId());
        }
        ITypeOpt heading = getHeadingTypeIfApplicable(params, project);
        if (heading != null) {
            allowedTypes.add(heading.getId());
        }
        final LinkedHashMap<String, ExcelImportColumnInfo> jsInfosFinal = jsColumnsInfo;
        final ExcelImportModel model = new ExcelImportModel(allowedTypes, fieldOracles, jsColumnsInfo, conditionOracle, getPreviewMaxCount());
        // The loader gives the model the column map and condition oracle built above, before any
        // rule is added to it.
        model.load(new ExcelImportModel.Loader() {
            
            @Override
            public Map<String, ExcelImportColumnInfo> getColumnsInfo() {
                return jsInfosFinal;
            }
            
            @Override
            public ExcelImportConditionOracle getConditionOracle() {
                return conditionOracle;
            }
        });
        // A model sent from the client wins over the stored template. Its rules are turned back
        // into a configuration here and reloaded, so the new model carries the user's rules
        // against the new parameters, such as another sheet.
        if (modelTemplate != null) {
            config = createConfiguration(params, modelTemplate);
        }
        if (config != null && config.getWorkItemRules() != null) {
            for (WorkItemRule rule : config.getWorkItemRules()) {
                ExcelImportWorkItemRuleModel ruleModel = model.addNewWorkItemRule();
                loadRuleModel(ruleModel, rule, getAllowedConditionIds());
            }
            return model;
        } else {
            // Without configured rules the model gets one empty rule to start from.
            model.addNewWorkItemRule();
            return model;
        }
    }

    private IExcelImportService.IExcelDocument getExcelDocument(String filePath) {
        // Each call opens and parses the upload anew; no parsed document is kept between RPC
        // calls.
        final InputStream content = getContent(filePath);
        IExcelImportService.IExcelDocument excelDocument = service.parseDocument(content);
        return excelDocument;
    }

    private void loadRuleModel(final ExcelImportWorkItemRuleModel ruleModel, final WorkItemRule rule, final Set<String> allowedConditionIds) {
        // Adapts a stored WorkItemRule to the model's loader. Each getter handles a missing rule
        // condition, test step import or document level by returning false, an empty list or null.
        ruleModel.load(new ExcelImportWorkItemRuleModel.Loader() {
            
            @Override
            public boolean isAllConditionsRequired() {
                if (rule.getRuleCondition() != null && rule.getRuleCondition().isAllRequired()) {
                    return true;
                } else {
                    return false;
                }
            }
            
            @Override
            public boolean isAllTestStepConditionsRequired() {
                if (rule.getTestStepsImport() == null) {
                    return false;
                } else {
                    if (rule.getTestStepsImport().getCondition() != null && rule.getTestStepsImport().getCondition().isAllRequired()) {
                        return true;
                    }
                }
                return false;
            }
            
            @Override
            public String getType() {
                return rule.getWorkItemTypeId();
            }
            
            @Override
            public ArrayList<ExcelImportConditionModel> getConditions(ExcelImportConditionOracle oracle) {
                ArrayList<ExcelImportConditionModel> conditionModels = new ArrayList<ExcelImportConditionModel>();
                ArrayList<ExcelImportConditionModel> testStepsConditionModels = new ArrayList<ExcelImportConditionModel>();
                ExcelImportConditionModel conditionTemplate = ruleModel.getConditionTemplate();
                // Rule conditions are checked as they load: a cell condition whose id the registry
                // lacks throws the invalid-condition error, which ends the whole model load.
                if (rule.getRuleCondition() != null) {
                    for (CellCondition cellCondition : rule.getRuleCondition().getCellConditions()) {
                        ExcelImportConditionModel conditionModel = conditionTemplate.myClone();
                        conditionModels.add(conditionModel);
                        if (!allowedConditionIds.contains(cellCondition.getId())) {
                            throw new UserFriendlyRuntimeException(Localization.getString("dialog.excelImport.invalidConditionError"));
                        }
                        loadConditionModel(conditionModel, cellCondition);
                    }
                }
                if (rule.getTestStepsImport() == null || rule.getTestStepsImport().getCondition() == null) {
                    return conditionModels;
                }
                for (CellCondition cellCondition : rule.getTestStepsImport().getCondition().getCellConditions()) {
                    ExcelImportConditionModel conditionModel = conditionTemplate.myClone();
                    testStepsConditionModels.add(conditionModel);
                    if (!allowedConditionIds.contains(cellCondition.getId())) {
                        throw new UserFriendlyRuntimeException(Localization.getString("dialog.excelImport.invalidConditionError"));
                    }
                    loadConditionModel(conditionModel, cellCondition);
                }
                return conditionModels;
            }
            
            @Override
            public ExcelImportColumnRuleModel.Loader getColumnLoader(final String column) {
                // Returns a loader for the first field rule bound to the column, or null when the
                // column has none.
                for (final FieldRule fieldRule : rule.getFieldRules()) {
                    if (fieldRule.getColumn().equals(column)) {
                        return new ExcelImportColumnRuleModel.Loader() {
                            @Override public String getCommentTitle() { return fieldRule.getCommentTitle(); }
                            @Override public LinkedHashMap<String, String> getEnumMapping() { return fieldRule.getMapping(); }
                            @Override public String getFieldId() { return fieldRule.getField(); }
                        };
                    }
                }
                return null;
            }
            
            @Override
            public List<String> getColumns() {
                List<String> result = new ArrayList<String>();
                // Columns come back in field rule order; a column used by several field rules is
                // listed once per rule.
                for (final FieldRule fieldRule : rule.getFieldRules()) {
                    result.add(fieldRule.getColumn());
                }
                return result;
            }
            
            @Override
            public HierarchyType getDocumentHierarchyType() {
                return convertToHierarchyType(rule.getDocumentLevel());
            }
            
            @Override
            public String getDocumentHierarchyColumn() {
                return rule.getDocumentLevel() != null ? rule.getDocumentLevel().getColumn() : null;
            }
            
            @Override
            public ArrayList<ExcelImportConditionModel> getTestStepsConditions(ExcelImportConditionOracle oracle) {
                ArrayList<ExcelImportConditionModel> testStepsConditionModels = new ArrayList<ExcelImportConditionModel>();
                ExcelImportConditionModel conditionTemplate = ruleModel.getConditionTemplate();
                // Returns an empty list when the rule has no test step import or no condition;
                // otherwise each condition is checked against the registry as for rule conditions.
                if (rule.getTestStepsImport() == null || rule.getTestStepsImport().getCondition() == null) {
                    return testStepsConditionModels;
                }
                for (CellCondition cellCondition : rule.getTestStepsImport().getCondition().getCellConditions()) {
                    ExcelImportConditionModel conditionModel = conditionTemplate.myClone();
                    testStepsConditionModels.add(conditionModel);
                    if (!allowedConditionIds.contains(cellCondition.getId())) {
                        throw new UserFriendlyRuntimeException(Localization.getString("dialog.excelImport.invalidConditionError"));
                    }
                    loadConditionModel(conditionModel, cellCondition);
                }
                return testStepsConditionModels;
            }
            
            @Override
            public boolean isImportFromFollowingRows() {
                // A rule without a test step import reads as not importing steps from following
                // rows.
                if (rule.getTestStepsImport() == null) {
                    return false;
                } else {
                    return rule.getTestStepsImport().isImportFromSeparateRows();
                }
            }
        });
    }

    @NotNull
    private static HierarchyType convertToHierarchyType(@Nullable DocumentLevel documentLevel) {
        // A null level, or a type string that matches neither known constant, reads as
        // NOT_IMPORTED.
        if (documentLevel != null) {
            if (documentLevel.getType().equals(DocumentLevel.TYPE_EMPTY_CELLS)) {
                return HierarchyType.DERIVED_FROM_CELLS;
            } else if (documentLevel.getType().equals(DocumentLevel.TYPE_INDENT)) {
                return HierarchyType.DERIVED_FROM_INDENTATION;
            }
        }
        return HierarchyType.NOT_IMPORTED;
    }

    @Nullable
    private static String hierarchyTypeToString(@Nullable HierarchyType type) {
        // The inverse of convertToHierarchyType, where null stands for no hierarchy; NOT_IMPORTED
        // and null both give null.
        if (type == null) {
            return null;
        }
        
        switch (type) {
            case DERIVED_FROM_CELLS:
                return DocumentLevel.TYPE_EMPTY_CELLS;
                
            case DERIVED_FROM_INDENTATION:
                return DocumentLevel.TYPE_INDENT;
                
            case NOT_IMPORTED:
                return null;
        }
        
        return null;
    }

    protected void loadConditionModel(ExcelImportConditionModel conditionModel, final CellCondition cellCondition) {
        conditionModel.load(new ExcelImportConditionModel.Loader() {
            
            @Override
            public String getConditionId() {
                // Rebuilds the prefixed id from the stored id and flag, so a condition saved as id
                // "abc" with negative true reloads as "-abc".
                return ExcelImportServiceImpl.getConditionId(cellCondition.getId(), cellCondition.isNegative());
            }
            
            @Override
            public String getColumn() {
                return cellCondition.getColumn();
            }
            
            @Override
            public String getArgument() {
                return cellCondition.getArgument();
            }
        });
    }

    /**
     * Stores images extracted during preview in the upload's "_dir" folder and returns attachment
     * URLs that name those temporary files.
     */
    private static class PreviewImageHandler implements IExcelImportService.IImageHandler {
        
        private File tempDir;

        public PreviewImageHandler(String filePath) {
            // The folder is resolved through getUploadedFile, cleared of files from earlier
            // previews and recreated, so each preview sees only its own images. A path outside the
            // upload folder becomes a RuntimeException.
            try {
                tempDir = getUploadedFile(filePath + "_dir");
                if (tempDir.exists()) {
                    FileHelper.delete(tempDir);
                }
                FileHelper.mkdirs(tempDir);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String createImageUrl(String workItemId, String attachmentId, InputStream content) {
            try {
                // The file is named from the work item id and the attachment id: "WI-1" and "7"
                // give "WI-1_7". A later image with the same pair in the same preview overwrites
                // it.
                File tempFile = new File(tempDir, workItemId + "_" + attachmentId);
                FileHelper.copyStreamToFile(content, tempFile);
                // Each part is URL-encoded on its own and joined with a literal "/", so the slash
                // between folder and file name survives. URLEncoder with UTF-8 turns a space into
                // "+".
                return "/cydevia/wi-attachment/" + encodeForUrl(attachmentId) + "?tempFileName=" + encodeForUrl(tempDir.getName()) + "/" +
                        encodeForUrl(tempFile.getName());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private static String encodeForUrl(String attachmentId) throws UnsupportedEncodingException {
            return URLEncoder.encode(attachmentId, "UTF-8");
        }
    }
}
