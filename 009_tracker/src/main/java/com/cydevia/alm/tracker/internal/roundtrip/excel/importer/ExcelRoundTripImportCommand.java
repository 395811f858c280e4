/*
 * Imports an edited Excel round-trip workbook back into the tracker. execute first checks that the
 * tracker policy allows the feature, then opens a transaction, reads the configuration and the
 * workbook, and runs three steps in order: it updates or creates work items from modified rows,
 * changes the bound document's structure, and records test results into a test run. Rows are
 * grouped into entries: a row with a type value starts an entry, and following rows with the same
 * id and an empty type add further test step results. The nested Report collects counts and id
 * queries, which become the import result; only user-friendly failures become a FAILED result, and
 * other exceptions propagate.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel.importer;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExportManager;
import com.cydevia.alm.tracker.exporter.IExporterDescriptor;
import com.cydevia.alm.tracker.importer.AbstractImportCommand;
import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.internal.exporter.ExportObjectPrototype;
import com.cydevia.alm.tracker.internal.importer.SecureImportConfiguration;
import com.cydevia.alm.tracker.internal.importer.TestResultsImportResult;
import com.cydevia.alm.tracker.internal.importer.WorkItemImportResult;
import com.cydevia.alm.tracker.internal.model.IInternalWorkItem;
import com.cydevia.alm.tracker.internal.model.signatures.SignedContext;
import com.cydevia.alm.tracker.internal.roundtrip.BasicWorkItemUpdater;
import com.cydevia.alm.tracker.internal.roundtrip.ConflictRoundTripException;
import com.cydevia.alm.tracker.internal.roundtrip.IWorkItemUpdater;
import com.cydevia.alm.tracker.internal.roundtrip.excel.ChangesHandler;
import com.cydevia.alm.tracker.internal.roundtrip.excel.ExcelWorkItemUpdater;
import com.cydevia.alm.tracker.internal.roundtrip.excel.InternalPropertiesHandler;
import com.cydevia.alm.tracker.internal.roundtrip.excel.PropertiesHandler;
import com.cydevia.alm.tracker.internal.roundtrip.excel.RoundTripSmlDocument;
import com.cydevia.alm.tracker.internal.roundtrip.excel.UniqueWorkItemId;
import com.cydevia.alm.tracker.internal.testing.ITestCaseResultData;
import com.cydevia.alm.tracker.internal.testing.ITestManagementInternalService;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.exceptions.IUserFriendlyException;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.Text;
import com.cydevia.ooxml.sml.SmlCell;
import com.cydevia.ooxml.sml.SmlTable;
import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.index.impl.LuceneWrapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Services are injected through the setters and the configuration is read in readConfiguration,
 * both before executeInternal runs. The report accumulates across one execute call, so each
 * instance serves a single import.
 */
public class ExcelRoundTripImportCommand extends AbstractImportCommand {
    private static final String PARAM_TESTRUN = "testrun";
    private static final String PARAM_DEFECT_TEMPLATE_ID = "defectTemplateId";
    private static final String PARAM_RETEST = "retest";
    private ITrackerService trackerService;
    private IProjectService projectService;
    private ITestManagementService testService;
    private ITransactionService txService;
    /**
     * Stays null until createImportResult runs, so getResult returns null when execute ended with
     * an exception that is not user-friendly.
     */
    private WorkItemImportResult result;
    private Report report = new Report();
    /**
     * Module and project come from the workbook's internal properties, that is, where the workbook
     * was exported from. currentProject comes from the import context. New rows are accepted only
     * when the two projects match.
     */
    private IModule origModule;
    private IProject origProject;
    private IProject currentProject;
    private boolean overwriteConflicts;
    private boolean retestAlreadyExecuted;
    /**
     * Assigned in readConfiguration; it may still be null if reading the workbook failed, which
     * createImportResult checks.
     */
    public RoundTripSmlDocument rtDocument;
    private List<String> editableFieldIds;
    private IExporterDescriptor.IFieldExportCapability fieldExportCapability;
    /**
     * When false, endTx always receives true and the import runs inside a SignedContext, so the
     * whole import executes without its changes being kept.
     */
    private boolean commit = true;
    /**
     * True only when the configuration is a SecureImportConfiguration; it makes execution run
     * inside a SignedContext.
     */
    private boolean secure;

    public ExcelRoundTripImportCommand() {
    }

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    public void setProjectService(IProjectService projectService) {
        this.projectService = projectService;
    }

    public void setTransactionService(ITransactionService txService) {
        this.txService = txService;
    }

    public void setTestCaseService(ITestManagementService testService) {
        this.testService = testService;
    }

    @Override
    public void execute() throws Exception {
        // The feature gate is checked before any transaction is opened, so a disabled feature
        // leaves nothing to end.
        if (!this.trackerService.getTrackerPolicy().canUseExcelRoundTrip()) {
            throw new UserFriendlyRuntimeException(Localization.getString("dialog.exportWI.message.notAvailableFeature"));
        } else {
            this.txService.beginTx();
            boolean fail = true;

            try {
                this.readConfiguration();
                // The SignedContext is opened with try-with-resources, so it is closed even when
                // executeInternal throws.
                if (this.secure || !this.commit) {
                    try (SignedContext signedContext = new SignedContext()) {
                        this.executeInternal();
                    }
                } else {
                    this.executeInternal();
                }

                // fail becomes false only after a successful run with commit enabled, so a dry run
                // still passes true to endTx.
                fail = !this.commit;
            } catch (Exception e) {
                // Only user-friendly exceptions are turned into a FAILED result. All others are
                // rethrown, and the finally block still ends the transaction with fail left true.
                if (!(e instanceof IUserFriendlyException)) {
                    throw e;
                }

                if (Logger.getLogger(this).isDebugEnabled()) {
                    this.log.error(e);
                }

                this.createImportResult(IImportCommand.IImportResult.Status.FAILED, e.getMessage());
            } finally {
                try {
                    // If endTx itself throws, the WrapperException replaces any exception already
                    // leaving the try block.
                    this.txService.endTx(fail);
                } catch (Exception e) {
                    throw new WrapperException(e);
                }
            }

        }
    }

    public void setCommit(boolean commit) {
        this.commit = commit;
    }

    private void createImportResult(IImportCommand.IImportResult.Status status, String message) {
        // rtDocument is null when the failure happened before or while the workbook was parsed; in
        // that case a plain work item result is built.
        boolean testResults = this.rtDocument != null && this.rtDocument.getInternalPropertiesHandler().isTestRun();
        if (testResults) {
            this.result = new TestResultsImportResult(status, message);
        } else {
            this.result = new WorkItemImportResult(status, message);
        }

        // Each query lists one clause per work item id. It is attached only when the count fits
        // the index's maximum clause count; for example, with a limit of 1024 and 1500 updated
        // items, the count 1500 is reported with a null query.
        if (status == IImportCommand.IImportResult.Status.OK) {
            int count = LuceneWrapper.getMaxClauseCount();
            this.result.setAllInfo(this.report.getAllCount(), this.report.getAllCount() <= count ? this.report.getAllQuery() : null);
            this.result.setUpdatedInfo(this.report.getUpdatedCount(), this.report.getUpdatedCount() <= count ? this.report.getUpdatedQuery() : null);
            this.result.setCreatedInfo(this.report.getCreatedCount(), this.report.getCreatedCount() <= count ? this.report.getCreatedQuery() : null);
            if (testResults) {
                ((TestResultsImportResult)this.result).setTestCasesCountByResult(this.report.testCasesCount);
            }
        }

    }

    @Override
    public IImportCommand.IImportResult getResult() {
        return this.result;
    }

    /**
     * The order matters. Work items are written first so that new rows receive ids, which the
     * structure update and newItemTypes need. The report must be finished before printing and
     * before createImportResult, because finish is what turns the builders into queries.
     */
    private void executeInternal() throws Exception {
        Map<WorkItemId, String> newItemTypes = new HashMap();
        List<ExcelWorkItemData> workItemDataList = this.updateWorkItems(newItemTypes);
        this.updateDocumentStructure(workItemDataList, newItemTypes);
        this.updateTestRun(workItemDataList);
        this.report.finish();
        this.report.printSummary(this.log);
        // A warning message is attached only when at least one processed item had skipped fields;
        // otherwise the message is null.
        this.createImportResult(IImportCommand.IImportResult.Status.OK, this.report.hasSkippedFields ? Localization.getString("dialog.roundtrip.importWarning") : null);
    }

    /**
     * Returns every entry read from the table, modified or not, because the structure and test run
     * steps need all rows in sheet order; only modified entries are sent to the updater.
     */
    private List<ExcelWorkItemData> updateWorkItems(Map<WorkItemId, String> newItemTypes) throws ConflictRoundTripException {
        List<ExcelWorkItemData> workItemDataList = this.readWorkItemsTable();
        BasicWorkItemUpdater workItemUpdater = new ExcelWorkItemUpdater(null);
        workItemUpdater.setTrackerService(this.trackerService);
        workItemUpdater.setOverwriteConflicts(this.overwriteConflicts);
        workItemUpdater.setValueConverter(new ExcelWorkItemValueConverter(this.rtDocument));
        // A field counts as editable unless the xlsx exporter reports that it can only be exported
        // read-only, using the built-in key type or, if there is none, the custom field type.
        workItemUpdater.setEditableFields(new IWorkItemUpdater.IEditableFields() {
            @Override
            public boolean isEditable(String fieldId, IWorkItem workItem) {
                IType fieldType = ExcelRoundTripImportCommand.getFieldType(fieldId, workItem);
                return !ExcelRoundTripImportCommand.this.getFieldExportCapability().canExportOnlyReadOnly(fieldId, fieldType);
            }
        });
        Iterator iterator = workItemDataList.iterator();

        // The inner do-while skips entries whose modified flag is false, and the method returns as
        // soon as the iterator runs out.
        while(true) {
            ExcelWorkItemData workItemData;
            do {
                if (!iterator.hasNext()) {
                    return workItemDataList;
                }

                workItemData = (ExcelWorkItemData)iterator.next();
            } while(!workItemData.isModified());

            this.log.info("Processing " + (workItemData.getId() != null ? workItemData.getId() : "new work item"));
            IWorkItemUpdater.IUpdateInfo updateInfo = workItemUpdater.update(workItemData);
            if (!updateInfo.getSkippedFields().isEmpty()) {
                this.log.info("Skipped fields: " + updateInfo.getSkippedFieldsMessage());
            }

            // For a newly created item, the generated id is written back into its entry so that
            // later steps can find the item. Its type id, or null, is recorded under its project
            // and id for the structure updater.
            if (workItemData.getId() == null) {
                IWorkItem workItem = updateInfo.getWorkItem();
                workItemData.setId(workItem.getId());
                WorkItemId workItemId = new WorkItemId(workItem.getProjectId(), workItem.getId());
                ITypeOpt type = workItem.getType();
                newItemTypes.put(workItemId, type != null ? type.getId() : null);
            }

            this.report.addUpdateInfo(updateInfo);
        }
    }

    /**
     * Built lazily from the xlsx exporter descriptor and cached in the field for later calls.
     */
    protected IExporterDescriptor.IFieldExportCapability getFieldExportCapability() {
        if (this.fieldExportCapability == null) {
            IExportManager exportManager = this.trackerService.getExportManager();
            IExporterDescriptor exporter = exportManager.getExporterDescriptor("xlsx");
            this.fieldExportCapability = exporter.getFieldExportCapability();
        }

        return this.fieldExportCapability;
    }

    /**
     * Runs only when the workbook was exported from a module and its internal properties allow
     * structure changes; otherwise the document is left unchanged.
     */
    private void updateDocumentStructure(List<ExcelWorkItemData> workItemDataList, Map<WorkItemId, String> newItemTypes) {
        if (this.origModule != null) {
            boolean allowDocumentStructureChange = this.rtDocument.getInternalPropertiesHandler().getAllowDocumentStructureChange();
            if (allowDocumentStructureChange) {
                this.log.info("Going to update document structure...");
                // The new layout is built from every entry in sheet order, with each entry's level
                // taken from its cell indent. The old layout comes from the changes handler, and
                // the updater compares the two.
                List<DocumentStructureUpdater.IWorkItemNode> afterWINodes = new ArrayList();
                Iterator dataIterator = workItemDataList.iterator();

                while(dataIterator.hasNext()) {
                    ExcelWorkItemData workItemData = (ExcelWorkItemData)dataIterator.next();
                    WorkItemId workItemId = new WorkItemId(workItemData.getProjectId(), workItemData.getId());
                    afterWINodes.add(new DocumentStructureUpdater.WorkItemNode(workItemId, workItemData.getLevel()));
                }

                List<DocumentStructureUpdater.IWorkItemNode> beforeWINodes = this.rtDocument.getChangesHandler().getOldWorkItemNodes();
                DocumentStructureUpdater updater = new DocumentStructureUpdater(beforeWINodes, afterWINodes, this.origModule, newItemTypes);
                // All detected changes are logged in one message before update applies them, and
                // the count is logged even when it is zero.
                List<DocumentStructureChangeAnalyzer.WorkItemNodeChange> changes = updater.getChanges();
                StringBuilder changesInfo = new StringBuilder();
                changesInfo.append(changes.size()).append(" structure changes found");
                Iterator changeIterator = changes.iterator();

                while(changeIterator.hasNext()) {
                    DocumentStructureChangeAnalyzer.WorkItemNodeChange change = (DocumentStructureChangeAnalyzer.WorkItemNodeChange)changeIterator.next();
                    changesInfo.append("\n").append(change.toString());
                }

                this.log.info(changesInfo);
                boolean updated = updater.update();
                if (updated) {
                    this.log.info("Document updated");
                }

            }
        }
    }

    /**
     * Only in test mode. A missing testrun parameter aborts the import. The TestRunUpdater
     * constructor does all the work and saves the run, so the new instance is not kept.
     */
    private void updateTestRun(List<ExcelWorkItemData> workItemDataList) {
        if (this.rtDocument.isTestMode()) {
            String testRunId = (String)this.config.getParameter("testrun");
            if (testRunId == null) {
                throw new UserFriendlyRuntimeException(Localization.getString("core.import.excel.executedTestCasesMustBeImportedInTestRunContext"));
            }

            String projectId = this.currentProject.getId();
            ITestRun testRun = this.testService.getTestRun(projectId, testRunId);
            new TestRunUpdater(testRun, projectId, workItemDataList);
        }

    }

    /**
     * Single-enum fields are converted to an option id and then wrapped through the enumeration
     * for the import context; an id that cannot be resolved gives null. All other types go through
     * the generic converter.
     */
    private Object convertValue(Object rawValue, String fieldId, ExcelWorkItemValueConverter valueConverter, ExportObjectPrototype exportPrototype) {
        IType type = exportPrototype.getFieldType(fieldId);
        if (TypeHelper.isEnumSingle(type)) {
            IEnumType enumType = (IEnumType)type;
            String resultId = valueConverter.convertEnumOptionToId(rawValue, enumType, fieldId);
            IEnumeration enumeration = this.trackerService.getDataService().getEnumerationForEnumId(enumType, this.config.getContextId());
            return resultId != null ? enumeration.wrapOption(resultId) : null;
        } else {
            return valueConverter.convertValue(rawValue, type, fieldId, null, false, null);
        }
    }

    /**
     * Missing boolean parameters default to false. This parses the input workbook and must run
     * before executeInternal, because every later step reads rtDocument, editableFieldIds and the
     * project fields set here.
     */
    public void readConfiguration() {
        Boolean overwriteConflicts = (Boolean)this.config.getParameter("overwrite_conflicts");
        this.overwriteConflicts = overwriteConflicts != null ? overwriteConflicts : false;
        Boolean retestAlreadyExecuted = (Boolean)this.config.getParameter("retest");
        this.retestAlreadyExecuted = retestAlreadyExecuted != null ? retestAlreadyExecuted : false;
        this.secure = this.config instanceof SecureImportConfiguration;
        this.rtDocument = new RoundTripSmlDocument(this.config.getInput(), this.trackerService, this.testService);
        this.editableFieldIds = this.rtDocument.getInternalPropertiesHandler().getEditableFieldIds();
        InternalPropertiesHandler internalPropsHandler = this.rtDocument.getInternalPropertiesHandler();
        this.origProject = internalPropsHandler.getProject();
        this.origModule = internalPropsHandler.getModule();
        this.currentProject = this.projectService.getProjectForContextId(this.config.getContextId());
    }

    /**
     * Falls back to the custom field prototype when the work item prototype has no key type for
     * the field id.
     */
    private static IType getFieldType(String fieldId, IWorkItem workItem) {
        IType type = workItem.getPrototype().getKeyType(fieldId);
        if (type == null) {
            ICustomField customField = workItem.getCustomFieldPrototype(fieldId);
            type = customField.getType();
        }

        return type;
    }

    /**
     * A missing table is an error rather than an empty import. The same list iterator is passed to
     * readWorkItemData, which may consume several rows per call.
     */
    public List<ExcelWorkItemData> readWorkItemsTable() {
        this.log.info("Reading work items table...");
        SmlTable wiTable = this.rtDocument.getWorkItemsTable();
        if (wiTable == null) {
            throw new RuntimeException("Work items table was not found in the round-trip document");
        } else {
            List<ExcelWorkItemData> result = new ArrayList();
            List<SmlTable.IRowData> dataRows = wiTable.getDataRows();
            // Counts how often each project/id pair has appeared, so that repeated entries of one
            // item look up separate stored revisions.
            Map<UniqueWorkItemId, Integer> iterations = new HashMap();
            ListIterator<SmlTable.IRowData> iterator = dataRows.listIterator();

            // Each call consumes at least one row; null results, such as skipped revision rows and
            // empty new rows, are dropped.
            while(iterator.hasNext()) {
                ExcelWorkItemData workItemData = this.readWorkItemData(iterator, wiTable, iterations);
                if (workItemData != null) {
                    result.add(workItemData);
                }
            }

            return result;
        }
    }

    /**
     * Reads one entry starting at the iterator's next row, attaches any following step rows, and
     * decides whether it is unmodified, comments-only, new or changed. Unmodified and changed
     * entries are returned; empty new rows and revision rows give null.
     */
    private ExcelWorkItemData readWorkItemData(ListIterator<SmlTable.IRowData> rowIterator, SmlTable wiTable, Map<UniqueWorkItemId, Integer> iterations) {
        SmlTable.IRowData rowData = rowIterator.next();
        this.log.debug("- reading row: " + rowData.getRowTableIndex());
        List<SmlTable.IRowData> rowsData = new ArrayList();
        rowsData.add(rowData);
        ExcelWorkItemData wiData = this.readWorkItemData(rowData, wiTable);
        UniqueWorkItemId workItemId = null;
        int iteration = 0;
        // Iteration numbers start at 0 for the first appearance. For example, an item whose
        // entries start in rows 3 and 7 gets 0 and then 1, and each entry fetches the revision
        // stored for its own iteration.
        if (wiData.getId() != null && wiData.getProjectId() != null) {
            workItemId = new UniqueWorkItemId(wiData.getId(), wiData.getProjectId());
            Integer previousIteration = iterations.get(workItemId);
            iteration = previousIteration != null ? previousIteration + 1 : 0;
            iterations.put(workItemId, iteration);
            String revision = this.rtDocument.getChangesHandler().getRevision(workItemId, iteration);
            wiData.setRevision(revision);
        }

        // An entry whose id cell yields a work item id but no project is not imported; it is
        // logged as a revision and dropped.
        if (wiData.getId() != null && wiData.getProjectId() == null) {
            this.log.debug("- skipping revision " + wiData.getId());
            return null;
        } else {
            this.log.debug(wiData.getId() != null ? "- found work item " + wiData.getProjectId() + "/" + wiData.getId() : "- found new work item");
            // Step rows are added to rowsData before the modification checks, so edits made only
            // in step rows also count.
            this.tryReadTestStepRows(rowIterator, wiTable, wiData, rowsData);
            // In test mode, an entry that the check run with true as its last argument reports as
            // unmodified loses its test execution data, so untouched rows record no results.
            if (this.rtDocument.isTestMode() && ChangesHandler.ModifiedStatus.NO == this.rtDocument.getChangesHandler().getModifiedStatus(rowsData, workItemId, iteration, true)) {
                wiData.setTestExecutionData(null);
            }

            ChangesHandler.ModifiedStatus modifiedStatus = this.rtDocument.getChangesHandler().getModifiedStatus(rowsData, workItemId, iteration, false);
            // Unmodified entries are still counted in the report's overall total and returned with
            // modified set to false, so the structure and test run steps see them.
            if (modifiedStatus == ChangesHandler.ModifiedStatus.NO) {
                this.report.addWorkItem(wiData.getId(), wiData.getProjectId());
                wiData.setModified(false);
                return wiData;
            } else {
                if (modifiedStatus == ChangesHandler.ModifiedStatus.ONLY_COMMENTS) {
                    wiData.setCommentsOnly();
                }

                // Rules for a new row: an empty row is ignored, new rows are rejected in test
                // mode, and the import must run in a project context that is the same project the
                // workbook was exported from.
                if (wiData.getId() == null) {
                    if (this.isEmptyRow(wiData)) {
                        this.log.debug("- found empty row");
                        return null;
                    }

                    this.log.info("- found new work item");
                    if (this.rtDocument.isTestMode()) {
                        throw new UserFriendlyRuntimeException(Localization.getString("macro.import-test-results.messageCannotCreateTestCases"));
                    }

                    if (this.currentProject == null) {
                        throw new UserFriendlyRuntimeException(Localization.getString("dialog.exportWI.message.documentImportedInProjectContext"));
                    }

                    if (this.origProject == null || !this.currentProject.getId().equals(this.origProject.getId())) {
                        throw new UserFriendlyRuntimeException(Localization.getString("dialog.exportWI.message.documentImportedInSameProject", new String[]{"" + (this.origProject != null ? this.origProject.getId() : null)}));
                    }

                    // A row without a type value takes the default new item type from the workbook
                    // properties; when that is also null, the type stays unset.
                    Object type = wiData.getValue("type");
                    if (type == null) {
                        type = this.rtDocument.getPropertiesHandler().getNewWorkItemType();
                        if (type != null) {
                            wiData.setValue("type", type);
                        }
                    }

                    // New items take the origin project id, because their rows carry no _cydevia
                    // id from which a project could be read.
                    wiData.setProjectId(this.origProject.getId());
                } else {
                    this.log.info("- found modification in work item " + wiData.getProjectId() + "/" + wiData.getId());
                }

                return wiData;
            }
        }
    }

    // Following rows of the same work item (without a new type value) carry further test step results.
    private void tryReadTestStepRows(ListIterator<SmlTable.IRowData> rowIterator, SmlTable wiTable, ExcelWorkItemData wiData, List<SmlTable.IRowData> rowsData) {
        // Rows are consumed while they carry the same id as the first row and an empty type cell.
        // The first row that does not match is pushed back with previous, so the outer loop reads
        // it next. The outer while(true) never loops more than once.
        UniqueWorkItemId previousWorkItemId = UniqueWorkItemId.fromIds(wiData.getId(), wiData.getProjectId());

        while(true) {
            while(rowIterator.hasNext()) {
                SmlTable.IRowData nextRow = rowIterator.next();
                UniqueWorkItemId workItemId = this.readWorkItemId(nextRow, wiTable);
                boolean nextIteration = this.isNextIteratiton(nextRow, wiTable);
                // Example: rows A (type set, id P/T-1), B (type empty, id P/T-1) and C (type set,
                // id P/T-1). B joins A's entry, while C starts a new entry with the next iteration
                // number. A row whose id cannot be read also ends the group.
                if (workItemId != null && workItemId.equals(previousWorkItemId) && !nextIteration) {
                    rowsData.add(nextRow);
                    if (this.rtDocument.isTestMode()) {
                        // Only the first step-result map of the extra row is used, and a copy is
                        // added. A row without step values adds an empty map, so each row still
                        // takes one step position.
                        ExcelWorkItemData extraWiData = this.readWorkItemData(nextRow, wiTable);
                        List<Map<String, Object>> testStepResultsData = extraWiData.getTestExecutionData().getTestStepResultsData();
                        Map rowTestStepResults;
                        if (!testStepResultsData.isEmpty()) {
                            rowTestStepResults = (Map)testStepResultsData.get(0);
                        } else {
                            rowTestStepResults = new HashMap();
                        }

                        wiData.getOrCreateTestExecutionData().addTestStepResultsData(new HashMap(rowTestStepResults));
                    }
                    continue;
                }

                rowIterator.previous();
                return;
            }

            return;
        }
    }

    /**
     * The first column mapped to the id field decides; a missing cell parses from a null value.
     * Returns null when no column is mapped to the id field.
     */
    private UniqueWorkItemId readWorkItemId(SmlTable.IRowData rowData, SmlTable wiTable) {
        for(int idx = 0; idx < wiTable.getColumnCount(); ++idx) {
            SmlCell cell = rowData.getCell(idx);
            String header = wiTable.getColumnHeader(idx);
            String fieldId = this.rtDocument.getColumnMap().getMappedFieldId(header);
            if ("_cydevia".equals(fieldId)) {
                Object cellValue = cell != null ? cell.getValue() : null;
                return UniqueWorkItemId.fromString(SmlCell.asString(cellValue));
            }
        }

        return null;
    }

    /**
     * True only when a column is mapped to type and its cell has a non-null value. A missing type
     * column or an empty type cell means the row continues the current entry.
     */
    private boolean isNextIteratiton(SmlTable.IRowData rowData, SmlTable wiTable) {
        for(int idx = 0; idx < wiTable.getColumnCount(); ++idx) {
            SmlCell cell = rowData.getCell(idx);
            String header = wiTable.getColumnHeader(idx);
            String fieldId = this.rtDocument.getColumnMap().getMappedFieldId(header);
            if ("type".equals(fieldId)) {
                Object cellValue = cell != null ? cell.getValue() : null;
                if (cellValue != null) {
                    return true;
                }

                return false;
            }
        }

        return false;
    }

    /**
     * Level is the indent of the cell in the first visible column, 0 when that cell is missing,
     * and -1 when every column is hidden.
     */
    private ExcelWorkItemData readWorkItemData(SmlTable.IRowData rowData, SmlTable wiTable) {
        ExcelWorkItemData wiData = new ExcelWorkItemData();
        wiData.setModule(this.origModule);
        int level = -1;

        for(int idx = 0; idx < wiTable.getColumnCount(); ++idx) {
            SmlCell cell = rowData.getCell(idx);
            this.readWorkItemCell(cell, rowData.getRowTableIndex(), idx, wiData, wiTable);
            if (level < 0 && !wiTable.isColumnHidden(idx)) {
                level = cell != null ? (int)cell.getIndent() : 0;
            }
        }

        wiData.setLevel(level);
        return wiData;
    }

    /**
     * True when every field value is an empty cell value, and therefore also true when the entry
     * has no fields.
     */
    private boolean isEmptyRow(BasicWorkItemUpdater.WorkItemData wiData) {
        Iterator iterator = wiData.getFieldIds().iterator();

        Object value;
        do {
            if (!iterator.hasNext()) {
                return true;
            }

            String fieldId = (String)iterator.next();
            value = wiData.getValue(fieldId);
        } while(SmlCell.isEmptyCellValue(value));

        return false;
    }

    /**
     * A native Excel cell comment becomes a new comment titled with the column header and the
     * comment's author, which is an empty string when unknown.
     */
    private void readWorkItemCell(SmlCell cell, int rowTableIdx, int columnTableIdx, ExcelWorkItemData wiData, SmlTable wiTable) {
        String header = wiTable.getColumnHeader(columnTableIdx);
        String fieldId = this.rtDocument.getColumnMap().getMappedFieldId(header);
        SmlCell.SmlComment comment = wiTable.getCellComment(rowTableIdx, columnTableIdx);
        if (comment != null) {
            String author = comment.getAuthor() != null ? comment.getAuthor() : "";
            String title = Localization.getString("core.import.excel.nativeCommentTitle", new String[]{header, author});
            wiData.addCreatedComment(new ExcelWorkItemData.CommentData(comment.getText(), title));
        }

        PropertiesHandler propertiesHandler = this.rtDocument.getPropertiesHandler();
        // Checks run in a fixed order: a non-empty new-comments cell becomes a comment, then the
        // id column sets project and id, then editable fields become values, and in test mode test
        // fields go into the execution data. Any other column is ignored.
        if (propertiesHandler.isNewCommentsColumn(header) && cell != null && !SmlCell.isEmptyCellValue(cell.getValue())) {
            Text text = cell.getValueAsText();
            wiData.addCreatedComment(new ExcelWorkItemData.CommentData(text, header));
        } else if (fieldId != null) {
            Object cellValue = cell != null ? cell.getValue() : null;
            if (fieldId.equals("_cydevia")) {
                UniqueWorkItemId uniqueId = UniqueWorkItemId.fromString(SmlCell.asString(cellValue));
                if (uniqueId != null) {
                    wiData.setProjectId(uniqueId.getProjectId());
                    wiData.setId(uniqueId.getWorkItemId());
                }
            } else if (this.editableFieldIds.contains(fieldId)) {
                wiData.setValue(fieldId, cellValue);
            } else if (this.rtDocument.isTestMode() && this.rtDocument.isTestField(fieldId)) {
                ExcelWorkItemData.TestExecutionData executionData = wiData.getOrCreateTestExecutionData();
                // Step result and step comment go into the first map of the step list, which is
                // created if the list is empty; every other test field is stored as test record
                // data.
                if (!"_testRecord.testStepResults.result".equals(fieldId) && !"_testRecord.testStepResults.comment".equals(fieldId)) {
                    executionData.setTestRecordData(fieldId, cellValue);
                } else {
                    List<Map<String, Object>> testStepResultsData = executionData.getTestStepResultsData();
                    Map testStepResults;
                    if (testStepResultsData.isEmpty()) {
                        testStepResults = new HashMap();
                        testStepResultsData.add(testStepResults);
                    } else {
                        testStepResults = (Map)testStepResultsData.get(0);
                    }

                    testStepResults.put(fieldId, cellValue);
                }
            }
        }

    }

    /**
     * Holds counters, the summary text written to the log, and space-separated id queries for all,
     * updated and created items. The queries exist only after finish has run.
     */
    protected static class Report {
        private StringBuilder summary = new StringBuilder();
        private int conflictCount = 0;
        private int updatedWIsCount = 0;
        private int createdWIsCount = 0;
        /**
         * Counts both unmodified entries, through addWorkItem, and processed items that still
         * exist on the server.
         */
        private int allWIsCount;
        private boolean hasSkippedFields = false;
        private StringBuilder allQueryBuilder = new StringBuilder();
        private String allQuery = null;
        private List<String> changedIdsDeletedOnServer = new ArrayList();
        private StringBuilder updatedQueryBuilder = new StringBuilder();
        private String updatedQuery = null;
        private StringBuilder createdQueryBuilder = new StringBuilder();
        private String createdQuery = null;
        /**
         * Ordered by the options' sequence numbers, so the statistics are printed in option order.
         */
        private SortedMap<IEnumOption, Integer> testCasesCount = new TreeMap(new Comparator<IEnumOption>() {
            @Override
            public int compare(IEnumOption o1, IEnumOption o2) {
                return o1.getSequenceNumber() - o2.getSequenceNumber();
            }
        });

        public Report() {
            this.summary.append("\n");
            this.summary.append("Work Item update summary:").append("\n");
            this.summary.append("-------------------------").append("\n");
        }

        public String getAllQuery() {
            return this.allQuery;
        }

        public String getUpdatedQuery() {
            return this.updatedQuery;
        }

        public String getCreatedQuery() {
            return this.createdQuery;
        }

        public void addWorkItem(String workItemId, String projectId) {
            ++this.allWIsCount;
            this.appendQuery(this.allQueryBuilder, workItemId, projectId);
        }

        /**
         * Created and updated items are counted separately, and each adds a summary line such as "
         * P/WI-7 [created]:  title  status (CONFLICT!)". Each conflicting field adds to the
         * conflict count. An update info without a work item is recorded under the old item's id
         * as deleted on the server and is left out of the total.
         */
        public void addUpdateInfo(IWorkItemUpdater.IUpdateInfo updateInfo) {
            Set<String> updatedFields = updateInfo.getUpdatedFields();
            Set<String> conflictedFields = updateInfo.getConflictedFields();
            if (updateInfo.isCreate() || updateInfo.isUpdate()) {
                if (updateInfo.isCreate()) {
                    this.appendQuery(this.createdQueryBuilder, updateInfo.getWorkItem());
                    ++this.createdWIsCount;
                } else {
                    this.appendQuery(this.updatedQueryBuilder, updateInfo.getWorkItem());
                    ++this.updatedWIsCount;
                }

                String id = updateInfo.getWorkItem().getId();
                String projectId = updateInfo.getWorkItem().getProject().getId();
                this.summary.append("  ").append(projectId).append("/").append(id).append(updateInfo.isCreate() ? " [created]" : "").append(":");
                Iterator fieldIterator = updatedFields.iterator();

                while(fieldIterator.hasNext()) {
                    String field = (String)fieldIterator.next();
                    this.summary.append("  ").append(field);
                    if (conflictedFields.contains(field)) {
                        this.summary.append(" (CONFLICT!)");
                        ++this.conflictCount;
                    }
                }

                if (updateInfo.isCommentAdded()) {
                    this.summary.append("  comments");
                }

                this.summary.append("\n");
            }

            if (updateInfo.getWorkItem() == null) {
                this.changedIdsDeletedOnServer.add(updateInfo.getOldWorkItem().getId());
            } else {
                ++this.allWIsCount;
                this.appendQuery(this.allQueryBuilder, updateInfo.getWorkItem());
                // Once set, the flag stays true for the rest of the import.
                if (!this.hasSkippedFields && !updateInfo.getSkippedFields().isEmpty()) {
                    this.hasSkippedFields = true;
                }

            }
        }

        /**
         * Starts at 1 for an option seen for the first time.
         */
        public void addTestCaseResult(IEnumOption testResult) {
            Integer count = this.testCasesCount.get(testResult);
            if (count == null) {
                count = 0;
            }

            this.testCasesCount.put(testResult, count + 1);
        }

        /**
         * Must run after finish, since the queries are null before then. The test statistics are
         * logged before the summary text.
         */
        public void printSummary(ILogger log) {
            this.summary.append("\n");
            String allQueryLog = this.getAllQuery() != null ? " (" + this.getAllQuery() + ")" : "";
            this.summary.append(this.allWIsCount + " work items found").append(allQueryLog).append("\n");
            String createdQueryLog = this.getCreatedQuery() != null ? " (" + this.getCreatedQuery() + ")" : "";
            this.summary.append(this.createdWIsCount + " work items were created").append(createdQueryLog).append("\n");
            String updatedQueryLog = this.getUpdatedQuery() != null ? " (" + this.getUpdatedQuery() + ")" : "";
            this.summary.append(this.updatedWIsCount + " work items were updated").append(updatedQueryLog).append("\n");
            this.summary.append(this.conflictCount + " conflicts were overwritten").append("\n");
            if (!this.changedIdsDeletedOnServer.isEmpty()) {
                this.summary.append(this.changedIdsDeletedOnServer.size() + " modifications of items ignored because they were deleted on server in the meantime: " + this.changedIdsDeletedOnServer);
            }

            if (!this.testCasesCount.isEmpty()) {
                log.info("Test case execution statistics:");
                Iterator entryIterator = this.testCasesCount.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry<IEnumOption, Integer> entry = (Map.Entry)entryIterator.next();
                    log.info(" - " + entry.getValue() + " test cases executed with result " + entry.getKey());
                }
            }

            log.info(this.summary.toString());
        }

        /**
         * A builder that stayed empty becomes a null query rather than an empty string.
         */
        public void finish() {
            this.allQuery = toQuery(this.allQueryBuilder);
            this.updatedQuery = toQuery(this.updatedQueryBuilder);
            this.createdQuery = toQuery(this.createdQueryBuilder);
        }

        private void appendQuery(StringBuilder builder, IWorkItem wi) {
            this.appendQuery(builder, wi.getId(), wi.getProject().getId());
        }

        /**
         * Clauses are joined with single spaces: an empty builder becomes "id:P/WI-1", and the
         * next call makes it "id:P/WI-1 id:P/WI-2".
         */
        private void appendQuery(StringBuilder builder, String workItemId, String projectId) {
            if (builder.length() > 0) {
                builder.append(" ");
            }

            builder.append("id:" + projectId + "/" + workItemId);
        }

        private static String toQuery(StringBuilder builder) {
            return builder.length() > 0 ? builder.toString() : null;
        }

        public int getAllCount() {
            return this.allWIsCount;
        }

        public int getUpdatedCount() {
            return this.updatedWIsCount;
        }

        public int getCreatedCount() {
            return this.createdWIsCount;
        }
    }

    /**
     * The constructor does the whole job: it reads the run context, executes every entry that
     * carries a result, and then saves the test run. testService is cast to the internal service
     * for executing test cases.
     */
    private class TestRunUpdater {
        @NotNull
        private final ITestManagementInternalService internalTestService;
        @NotNull
        private final ITestRun testRun;
        @NotNull
        private final String projectId;
        @Nullable
        private final String testRunRevision;
        @Nullable
        private final String defectTemplateID;
        @NotNull
        private final ExcelWorkItemValueConverter valueConverter;
        @NotNull
        private final ExportObjectPrototype exportPrototype;
        /**
         * Counts consecutive entries of the same test case. For example, the sequence T-1, T-1,
         * T-2, T-1 gives 0, 1, 0, 0.
         */
        private int iterationIndex;

        public TestRunUpdater(@NotNull ITestRun testRun, @NotNull String projectId, @NotNull List<ExcelWorkItemData> workItemDataList) {
            this.internalTestService = (ITestManagementInternalService)ExcelRoundTripImportCommand.this.testService;
            this.testRun = testRun;
            this.projectId = projectId;
            // The test run revision is read from a fresh InternalPropertiesHandler over the same
            // workbook. The defect template id may be null.
            this.testRunRevision = (new InternalPropertiesHandler(ExcelRoundTripImportCommand.this.rtDocument, ExcelRoundTripImportCommand.this.trackerService)).getTestRunRevision();
            this.defectTemplateID = (String)ExcelRoundTripImportCommand.this.config.getParameter("defectTemplateId");
            this.valueConverter = new ExcelWorkItemValueConverter(ExcelRoundTripImportCommand.this.rtDocument);
            this.exportPrototype = new ExportObjectPrototype(null, ExcelRoundTripImportCommand.this.config.getContextId(), ExcelRoundTripImportCommand.this.trackerService);
            this.execute(workItemDataList);
            this.testRun.save();
        }

        private void execute(@NotNull List<ExcelWorkItemData> workItemDataList) {
            String previousTestCasePath = null;
            Iterator iterator = workItemDataList.iterator();

            while(iterator.hasNext()) {
                ExcelWorkItemData wiData = (ExcelWorkItemData)iterator.next();
                // When the entry carries a stored revision, that historical version of the test
                // case is used instead of the current one.
                IInternalWorkItem testCase = (IInternalWorkItem)ExcelRoundTripImportCommand.this.trackerService.getWorkItem(wiData.getProjectId(), wiData.getId());
                String revision = wiData.getRevision();
                if (revision != null) {
                    testCase = (IInternalWorkItem)testCase.getDataSvc().getVersionedInstance(testCase.getObjectId(), revision);
                }

                String testCasePath = testCase.getReferencePath();
                this.iterationIndex = testCasePath.equals(previousTestCasePath) ? this.iterationIndex + 1 : 0;
                previousTestCasePath = testCasePath;
                ExcelWorkItemData.TestExecutionData testExecutionData = wiData.getTestExecutionData();
                // Entries without execution data are skipped. Step results without a test case
                // result abort the import. An entry with neither a result nor step results is
                // skipped.
                if (testExecutionData != null) {
                    Object testResultObj = testExecutionData.getTestRecordData("_testRecord.result");
                    IEnumOption testResult = (IEnumOption)ExcelRoundTripImportCommand.this.convertValue(testResultObj, "_testRecord.result", this.valueConverter, this.exportPrototype);
                    if (testResult != null) {
                        ExcelRoundTripImportCommand.this.log.info("Executing test case: " + wiData.getId());
                        // The revision check runs before any result is recorded, so a mismatch
                        // aborts the import before this test case is executed.
                        TestRunUpdater.TestCaseRevisionCompare revisionCompare = new TestRunUpdater.TestCaseRevisionCompare(testCase, wiData);
                        if (!revisionCompare.doRevisionsMatch()) {
                            throw new UserFriendlyRuntimeException(Localization.getString("core.testing.message.testCaseRevisionDoesNotMatch", new String[]{testCase.getReferencePath(), revision, revisionCompare.getWorkItemRevisionInDocument()}));
                        }

                        ITestCaseResultData resultData = this.getResultData(testResult, testExecutionData);
                        this.addTestCaseResult(testResult, testCase, resultData);
                    } else if (testExecutionData.hasTestStepWithResult()) {
                        throw new UserFriendlyRuntimeException(Localization.getString("core.testing.message.cannotImportTestStepResultsWithoutTestCaseResult", new String[]{testCase.getReferencePath()}));
                    }
                }
            }
        }

        /**
         * The test comment is converted, and then each step map becomes one step result entry in
         * list order; a step without a resolvable result is added with a null id.
         */
        @NotNull
        private ITestCaseResultData getResultData(@NotNull IEnumOption testResult, @NotNull ExcelWorkItemData.TestExecutionData testExecutionData) {
            Object testCommentObj = testExecutionData.getTestRecordData("_testRecord.comment");
            Text testComment = (Text)ExcelRoundTripImportCommand.this.convertValue(testCommentObj, "_testRecord.comment", this.valueConverter, this.exportPrototype);
            ITestCaseResultData resultData = this.internalTestService.createTestCaseResultData(testResult.getId(), testComment, new ArrayList());
            if (testExecutionData.hasTestStepResults()) {
                Iterator stepIterator = testExecutionData.getTestStepResultsData().iterator();

                while(stepIterator.hasNext()) {
                    Map<String, Object> testStepExecution = (Map)stepIterator.next();
                    Object stepResultObj = testStepExecution.get("_testRecord.testStepResults.result");
                    IEnumOption stepResult = (IEnumOption)ExcelRoundTripImportCommand.this.convertValue(stepResultObj, "_testRecord.testStepResults.result", this.valueConverter, this.exportPrototype);
                    Object stepCommentObj = testStepExecution.get("_testRecord.testStepResults.comment");
                    Text stepComment = (Text)ExcelRoundTripImportCommand.this.convertValue(stepCommentObj, "_testRecord.testStepResults.comment", this.valueConverter, this.exportPrototype);
                    resultData.addTestStepResultData(stepResult != null ? stepResult.getId() : null, stepComment, new ArrayList());
                }

                return resultData;
            } else {
                return resultData;
            }
        }

        /**
         * The defect template is looked up on each call using the configured id. Only executions
         * that really happened are counted in the report. When retesting was requested, an
         * execution that did not happen aborts the import.
         */
        private void addTestCaseResult(@NotNull IEnumOption testResult, @NotNull IInternalWorkItem testCase, @NotNull ITestCaseResultData resultData) {
            IWorkItem defectTemplate = ExcelRoundTripImportCommand.this.trackerService.findWorkItem(this.projectId, this.defectTemplateID);
            IUser currentUser = ExcelRoundTripImportCommand.this.projectService.getCurrentUser();
            boolean executed = this.internalTestService.executeTestCase(this.testRun, this.testRunRevision, currentUser, null, null, testCase, this.iterationIndex, resultData, defectTemplate, ExcelRoundTripImportCommand.this.retestAlreadyExecuted, null, null);
            if (executed) {
                ExcelRoundTripImportCommand.this.report.addTestCaseResult(testResult);
            }

            if (ExcelRoundTripImportCommand.this.retestAlreadyExecuted && !executed) {
                throw new UserFriendlyRuntimeException(Localization.getString("dialog.exportWI.message.retestingNotAllowed"));
            }
        }

        /**
         * Compares revisions only when the test run has a document. The test case must appear in
         * that document, and a mismatch is reported only for external nodes whose revision is
         * non-null and differs from the entry's revision.
         */
        private class TestCaseRevisionCompare {
            private boolean revisionsMatch = true;
            @Nullable
            private String workItemRevisionInDocument;

            public TestCaseRevisionCompare(@NotNull IInternalWorkItem testCase, @NotNull ExcelWorkItemData wiData) {
                if (TestRunUpdater.this.testRun.getDocument() != null) {
                    IModule.IStructureNode workItemInDocument = TestRunUpdater.this.testRun.getDocument().getStructureNodeOfWI(testCase);
                    if (workItemInDocument == null) {
                        throw new UserFriendlyRuntimeException(Localization.getString("core.testing.message.doesNotExistInDocument", new String[]{testCase.getReferencePath(), TestRunUpdater.this.testRun.getDocument().getRelativePath()}));
                    }

                    this.workItemRevisionInDocument = workItemInDocument.getWorkItem().getRevision();
                    if (workItemInDocument.isExternal() && this.workItemRevisionInDocument != null && !this.workItemRevisionInDocument.equals(wiData.getRevision())) {
                        this.revisionsMatch = false;
                    }
                }

            }

            public boolean doRevisionsMatch() {
                return this.revisionsMatch;
            }

            @Nullable
            public String getWorkItemRevisionInDocument() {
                return this.workItemRevisionInDocument;
            }
        }
    }
}
