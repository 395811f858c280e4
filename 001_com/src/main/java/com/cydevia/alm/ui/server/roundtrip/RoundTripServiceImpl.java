/*
 * Serves the Word round-trip calls for a document. It reports the export file name and the sorted
 * list of fields that the document's work items can carry. It starts and polls exports and starts
 * imports, running each of these inside a TransactionalExecuter. It also checks an uploaded file
 * before import. getRoundTripData collects fields from every rendering layout of the module, and
 * the user's stored field choice replaces a layouter's own set. createExportConfig turns those
 * fields, the round-trip type and the per-type and per-status read-only rules into serialized
 * export parameters.
 */
package com.cydevia.alm.ui.server.roundtrip;

import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.dle.sidebar.wi.VisibleFieldListBoxItem;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.IModulePageLayouter;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.roundtrip.IWordRoundTripService;
import com.cydevia.alm.tracker.web.internal.server.ExportDataProvider;
import com.cydevia.alm.tracker.web.internal.server.ImportDataProvider;
import com.cydevia.alm.tracker.web.internal.server.WorkItemDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.alm.ui.client.roundtrip.RoundTripService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.ooxml.internal.FieldReadOnlySettings;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;
import com.cydevia.portal.internal.server.rpc.UICustomizationDataProvider;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.roundtrip.JSField;
import com.cydevia.portal.shared.roundtrip.JSRoundTripData;
import com.cydevia.portal.shared.roundtrip.ValidationMessage;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class RoundTripServiceImpl extends RPCServlet implements RoundTripService {
    /**
     * Looked up once when the class loads and shared by every instance and by the static
     * getCustomFields.
     */
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

    private static final Logger log = Logger.getLogger(RoundTripServiceImpl.class);

    /**
     * Sorts fields by display label with a Collator for the default locale, so the list follows
     * that locale's ordering rules rather than raw character codes.
     */
    private Comparator<JSField> fieldsComparator = new Comparator<JSField>() {

        private Collator collator = Collator.getInstance();

        @Override
        public int compare(JSField o1, JSField o2) {
            return collator.compare(o1.getLabel(), o2.getLabel());
        }
    };
    
    @Override
    public JSRoundTripData getRoundTripData(DocumentReference reference) {
        // Resolves the reference in a read-only transaction, then switches to the older IModule
        // view that the helpers below expect.
        IModule module = reference.get(new ReadOnlyTransactionImpl()).getOldApi();
        return new JSRoundTripData(getRoundTripDocumentFileName(module), getRoundTripFields(module));
    }

    private static String getRoundTripDocumentFileName(IModule module) {
        // For example, module name "Spec" gives "Spec.docx"; String.valueOf turns a null name into
        // "null.docx".
        return new StringBuilder(String.valueOf(module.getModuleName())).append(".docx").toString();
    }

    /**
     * Walks every rendering layout and keeps the first entry for each id. A field shared by
     * several work item types therefore appears once, with labels and read-only flags taken from
     * the first layout's type.
     */
    private List<JSField> getRoundTripFields(IModule module) {
        Map<String, JSField> fieldsMap = new HashMap<String, JSField>();
        IModuleManager moduleManager = trackerService.getModuleManager();
        IDataService dataService = module.getDataSvc();
        IPrototype prototype = dataService.getPrototype("WorkItem");
        
        IWordRoundTripService wordRoundTripService = trackerService.getWordRoundTripService();

        for (IModule.IRenderingLayoutStruct layout : module.getRenderingLayouts()) {
            String layouterName = layout.getLayouter();
            String workItemType = layout.getType();

            // Custom fields are fetched for each layout because each layout targets one work item
            // type, and type-specific fields differ between types.
            Map<String, ICustomField> customFields = getCustomFields(workItemType, module.getContextId());

            IModulePageLayouter layouter = moduleManager.getModulePageLayouter(layouterName);
            
            Set<String> ids = layouter.getRenderedFieldIds(layout);
            
            // A stored user selection replaces the layouter's set completely, so an empty stored
            // selection yields no fields for that layout.
            Set<String> userDefinedFields = getUserDefinedFields(module, layout);
            if (userDefinedFields != null) {
                ids = userDefinedFields;
            }
            
            for (String id : ids) {
                // The description is left out of the list; createExportConfig handles it
                // separately and makes it editable only in COLLABORATION mode.
                if (!"description".equalsIgnoreCase(id)) {
                    if (fieldsMap.containsKey(id)) {
                        continue;
                    }

                    boolean invalid = false;

                    String label = null;
                    boolean readOnly = false;

                    // Labels are resolved in order: a built-in WorkItem key first, then the
                    // test-steps pseudo field, which is always read-only, then a custom field. An
                    // id matching none of these is logged and dropped.
                    if (prototype.isKeyDefined(id)) {
                        label = TypeHelper.getFieldLabel("WorkItem", id);
                    } else if ("_internal_testSteps".equals(id)) {
                        label = Localization.getString("dialog.roundtrip.testStepsFieldLabel");
                        readOnly = true;
                    } else {
                        ICustomField customField = customFields.get(id);

                        if (customField != null) {
                            label = customField.getName();
                        } else {
                            String format = "Unknown work item field found in the module layout: id=%s, type=%s, module=%s, contextId=%s";
                            Logger.getLogger(this).error(String.format(format, id, workItemType, module.getId(), module.getContextId()));
                            invalid = true;
                        }
                    }
                    if (!invalid) {
                        // Both this editability check and the derived-field check below only ever
                        // switch readOnly on, never off.
                        if (!wordRoundTripService.isEditableInRoundTrip("WorkItem", id, workItemType, module.getContextId())) {
                            readOnly = true;
                        }
                        
                        if (module.getDerivedFields() != null && module.getDerivedFields().contains(id)) {
                            readOnly = true;
                        }
                        
                        // The last argument marks the field editable in the round trip exactly
                        // when it is not read-only, and createExportConfig tests that flag.
                        JSField jsField = new JSField(id, label, readOnly, !readOnly);
                        
                        // Text fields are read-only for prioritization
                        if (!readOnly && isTextField(id, workItemType, module.getProject())) {
                            // Only fields that are otherwise editable get this per-type
                            // restriction, and createExportConfig later reads it through
                            // isReadOnly(type).
                            jsField.setReadOnlyFor(JSRoundTripData.JSRoundTripType.PRIORITIZATION);
                        }
                        
                        fieldsMap.put(id, jsField);
                    }
                }
            }
        }

        // HashMap values come in no defined order, so sorting gives the dialog a stable,
        // label-ordered list.
        List<JSField> fields = new ArrayList<JSField>(fieldsMap.values());
        Collections.sort(fields, fieldsComparator);
        return fields;
    }
    
    /**
     * @return true if work item field type is text
     */
    private boolean isTextField(@NotNull String id, @NotNull String workItemTypeId, @NotNull ITrackerProject project) {
        // Wraps the type id as an option of the project's work item type enum, which the raw cast
        // then treats as an ITypeOpt.
        @SuppressWarnings({ "unchecked", "rawtypes" })
        ITypeOpt workItemType = (ITypeOpt) project.getWorkItemTypeEnum().wrapOption(workItemTypeId);
        // The field's type is resolved against the work item type and project, because custom
        // fields can be defined differently per type.
        IType fieldType = TypeHelper.getFieldType(id, workItemType, project); 
        return TypeHelper.isText(fieldType);
    }
    
    private static Set<String> getUserDefinedFields(IModule module, IModule.IRenderingLayoutStruct layout) {
        // fields selected by the user for this document and work item type, or null if none are stored
        @SuppressWarnings("unchecked")
        ArrayList<VisibleFieldListBoxItem> userDataFields = (ArrayList<VisibleFieldListBoxItem>) UICustomizationDataProvider.getUserDataValue(new StringBuilder(String.valueOf(module.getProjectId()))
                .append("-").append(module.getModuleFolder()).append("-").append(module.getModuleName()).append("-").append(layout.getType()).toString());
        // The stored value is keyed by project, folder, document and type joined with "-". For
        // example, project "P", folder "Specs", document "Reqs" and type "req" give
        // "P-Specs-Reqs-req".
        if (userDataFields != null) {
            Set<String> result = new HashSet<String>();
            
            for (VisibleFieldListBoxItem item : userDataFields) {
                // Items shown in the document, with or without the sidebar, count; sidebar-only
                // items are left out.
                if (item.isDocumentAndSidebar() || item.isDocumentOnly()) {
                    result.add(item.getId());
                }
            }
            
            return result;
        }
        return null;
    }

    /**
     * Returns the work item custom fields defined for the context and, if given, the work item type, keyed by id.
     */
    public static Map<String, ICustomField> getCustomFields(String workItemType, IContextId contextId) {
        ICustomFieldsService customFieldsService = trackerService.getDataService().getCustomFieldsService();

        Map<String, ICustomField> map = new HashMap<String, ICustomField>();

        // Fields defined for all types come first, then type-specific ones. Because later puts
        // overwrite earlier ones, a type-specific definition wins when both use the same id.
        List<ICustomField> fields = customFieldsService.getDefinedCustomFields("WorkItem", contextId, null);
        if (workItemType != null) {
            fields.addAll(customFieldsService.getDefinedCustomFields("WorkItem", contextId, workItemType));
        }

        for (ICustomField field : fields) {
            map.put(field.getId(), field);
        }

        return map;
    }

    @Override
    public JSExporter.JSExport startExport(final JSRoundTripData.JSRoundTripType type, final List<JSField> fields, final boolean noComments, final IScope scope, final String uiRole, final String filter, final String revision) {
        // execute runs executeImpl inside a transaction and hands back its result.
        return new TransactionalExecuter<JSExporter.JSExport>() {
            @Override
            public JSExporter.JSExport executeImpl() {
                return ExportDataProvider.startExport("wmlExport", createExportConfig(type, fields, noComments, scope, uiRole, filter, revision), scope);
            }
        }.execute();
    }

    protected JSExporter.JSExportConfiguration createExportConfig(final JSRoundTripData.JSRoundTripType type, final List<JSField> fields, final boolean noComments, final IScope scope, String uiRole, String filter, String revision) {
        Map<String, JSExporter.JSExportParameter> params = new LinkedHashMap<String, JSExporter.JSExportParameter>();
        final String FILTER = "filter";
        final String REVISION = "revision";

        final String EDITABLE_FIELDS = "editableFields";
        final String NO_COMMENTS = "noComments";
        FieldReadOnlySettings readOnlySettings = new FieldReadOnlySettings();
        // The document is locked for every type except COLLABORATION, so only fields added as
        // editable below can change.
        readOnlySettings.setDocumentLocked(type != JSRoundTripData.JSRoundTripType.COLLABORATION);
        
        // For REVIEW no field is added as editable, so every field stays locked.
        if (type != JSRoundTripData.JSRoundTripType.REVIEW) {

            if (type == JSRoundTripData.JSRoundTripType.COLLABORATION) {
                readOnlySettings.addEditableFields(new String[] { "description" });
            }

            // A field becomes editable only if it is editable in the round trip and not read-only
            // for this type. For example, a text field stays locked in a PRIORITIZATION export.
            for (JSField field : fields) {
                // if field is not editable in round trip -> read-only.
                if (field.isEditableInRoundTrip() && !field.isReadOnly(type)) {
                    readOnlySettings.addEditableFields(new String[] { field.getId() });
                }
            }
        }
        
        // Read-only rules depend on the context, so the scope is turned into a context id once,
        // before the loops.
        IContextId contextId = PObjectDataProvider.scopeToContextId(scope);

        ITrackerProject project = trackerService.getTrackerProject(scope.getProjectId());
        List<ITypeOpt> types = project.getWorkItemTypeEnum().getAllOptions();
        // For each work item type and each status available to it, records the fields read-only
        // for uiRole as field, type and status triples. A null list means no rules for that pair.
        for (ITypeOpt wiType : types) {
            @SuppressWarnings("unchecked")
            List<IStatusOpt> statuses = project.getStatusEnum().getAvailableOptions(wiType);
            for (IStatusOpt wiStatus : statuses) {
                List<String> readOnlyFields = WorkItemDataProvider.getReadOnlyFields(wiType, wiStatus, contextId, uiRole, false);
                
                if (readOnlyFields != null) {
                    for (String readOnlyField : readOnlyFields) {
                        readOnlySettings.addReadOnlyField(readOnlyField, wiType.getId(), wiStatus.getId());
                    }
                }
            }
        }

        // The settings travel to the exporter as one serialized string; LinkedHashMap keeps the
        // parameters in insertion order.
        params.put(EDITABLE_FIELDS, new JSExporter.JSExportParameter(EDITABLE_FIELDS, EDITABLE_FIELDS, null, readOnlySettings.serialize()));
        params.put(FILTER, new JSExporter.JSExportParameter(FILTER, FILTER, null, filter));
        params.put(REVISION, new JSExporter.JSExportParameter(REVISION, REVISION, null, revision));
        // This is the only parameter that names its value type explicitly, Boolean.
        params.put(NO_COMMENTS, new JSExporter.JSExportParameter(NO_COMMENTS, NO_COMMENTS, Boolean.class.getName(), Boolean.valueOf(noComments)));

        // The module export configuration gets only the parameter map; its other three arguments
        // are null.
        return new JSExporter.JSModuleExportConfiguration(null, null, null, params);
    }

    @Override
    public JSExporter.JSExport getExport(final String exportId) {
        return new TransactionalExecuter<JSExporter.JSExport>() {
            @Override
            public JSExporter.JSExport executeImpl() {
                return ExportDataProvider.getExport(exportId);
            }
        }.execute();
    }

    @Override
    public JSImportData.JSImportInfo startImport(final String filePath, final boolean overwriteConflicts, final boolean commentsOnly, final IScope scope) {

        // The parameters are built before the transaction and captured by the anonymous executer,
        // which is why they and the method arguments are final.
        final Map<String, JSExporter.JSExportParameter> params = new LinkedHashMap<String, JSExporter.JSExportParameter>();
        final String OVERWRITE_CONFLICTS = "overwrite_conflicts";
        final String COMMENTS_ONLY = "comments_only";

        params.put(OVERWRITE_CONFLICTS, new JSExporter.JSExportParameter(OVERWRITE_CONFLICTS, OVERWRITE_CONFLICTS, null, Boolean.valueOf(overwriteConflicts)));
        params.put(COMMENTS_ONLY, new JSExporter.JSExportParameter(COMMENTS_ONLY, COMMENTS_ONLY, null, Boolean.valueOf(commentsOnly)));

        return new TransactionalExecuter<JSImportData.JSImportInfo>() {
            @Override
            public JSImportData.JSImportInfo executeImpl() {
                // The "docxRoundtrip" importer reads the file at filePath with the two flags
                // above, limited to the given scope.
                return ImportDataProvider.startImport("docxRoundtrip", JSImportData.JSImporter.IMPORT_TYPE_MODULE, false, false, filePath, params, null, scope);
            }
        }.execute();
    }

    @Override
    public ValidationMessage validateImportFile(String filePath) {
        // Appending "." lets getCanonicalPath resolve the upload folder itself, so it compares
        // like-for-like with the file's canonical path.
        File uploadFolder = new File(FileUploadServlet.getUploadFolder(), ".");
        File file = new File(FileUploadServlet.getUploadFolder(), filePath);

        try {
            // A path that resolves outside the upload folder, such as "../x", is reported like a
            // missing file and ends up as a RuntimeException.
            if (!isInsideFolder(file, uploadFolder)) {
                throw new FileNotFoundException(filePath);
            }

            IWordRoundTripService roundTripService = trackerService.getWordRoundTripService();

            boolean valid;
            // try-with-resources closes the stream even when the format check throws.
            try (FileInputStream in = new FileInputStream(file)) {
                valid = roundTripService.isSafeFormatForImport(in);
            }

            if(!valid) {
                // Boolean.getBoolean reads a JVM system property. When it is true, the message
                // asks the user whether to go on and allows continuing; otherwise the message only
                // reports the problem.
                boolean continueIfConfirmed = Boolean.getBoolean("com.cydevia.wordRoundTrip.allowImportOfSuspectDocument");
                String msg = continueIfConfirmed ? Localization.getString("dialog.roundtrip.importSuspectedDocumentQuestion") :
                        Localization.getString("dialog.roundtrip.importSuspectedDocument");
                return new ValidationMessage(msg, continueIfConfirmed);
            }

            // Null tells the caller there is no objection to importing the file.
            return null;

        } catch (FileNotFoundException e) {
            // Both checked exceptions are wrapped unchanged as RuntimeException, so the RPC caller
            // gets a failure rather than a ValidationMessage.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean isInsideFolder(File file, File folder) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String canonicalFilePath = file.getCanonicalPath();
        // Adding the separator stops a sibling such as "/data/upload2/x" from matching folder
        // "/data/upload". The folder path itself also fails the match, since it lacks the trailing
        // separator.
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return canonicalFilePath.startsWith(prefix);
    }
}
