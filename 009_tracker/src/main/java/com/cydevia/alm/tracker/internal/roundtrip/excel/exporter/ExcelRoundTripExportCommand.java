/*
 * Builds an Excel workbook from a template so that work items and revisions can be edited and
 * later imported back. execute checks the tracker policy, then runs executeInternal inside a
 * transaction and an object-reuse context. executeInternal resolves the item tree, project and
 * optional test run, then prepares the document: it parses the template, drops the internal sheet,
 * expands variables and resets the handlers. It then reshapes the columns to match the export
 * fields, writes one row per node (or per test step and test record), protects the sheet and
 * writes the workbook to out. The fields are filled in that order, and most helpers need the
 * earlier ones: getExportFields caches a list that reads rtDocument, exportPrototype and testRun.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel.exporter;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.TestsConfiguration;
import com.cydevia.alm.tracker.exporter.AbstractExportCommand;
import com.cydevia.alm.tracker.exporter.IExportCommand.IExportResult;
import com.cydevia.alm.tracker.exporter.IExportConfiguration.IExportField;
import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.exporter.IExportHelper.Options;
import com.cydevia.alm.tracker.exporter.IExportManager;
import com.cydevia.alm.tracker.exporter.IExportTemplate;
import com.cydevia.alm.tracker.exporter.IExporterDescriptor;
import com.cydevia.alm.tracker.exporter.IExporterDescriptor.IFieldExportCapability;
import com.cydevia.alm.tracker.exporter.IPObjectTree;
import com.cydevia.alm.tracker.exporter.IPObjectTree.IPObjectTreeNode;
import com.cydevia.alm.tracker.exporter.ITableExportConfiguration;
import com.cydevia.alm.tracker.exporter.ITreeExportConfiguration;
import com.cydevia.alm.tracker.internal.RenderingProvider;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.internal.exporter.ExportDataFactory;
import com.cydevia.alm.tracker.internal.exporter.ExportField;
import com.cydevia.alm.tracker.internal.exporter.ExportObject;
import com.cydevia.alm.tracker.internal.exporter.ExportObjectPrototype;
import com.cydevia.alm.tracker.internal.exporter.ExportProperties;
import com.cydevia.alm.tracker.internal.exporter.ExportResult;
import com.cydevia.alm.tracker.internal.exporter.IExportData;
import com.cydevia.alm.tracker.internal.exporter.IExportObject;
import com.cydevia.alm.tracker.internal.exporter.IExportObjectPrototype;
import com.cydevia.alm.tracker.internal.roundtrip.excel.ColumnMap;
import com.cydevia.alm.tracker.internal.roundtrip.excel.InternalPropertiesHandler;
import com.cydevia.alm.tracker.internal.roundtrip.excel.RoundTripSmlDocument;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITestStep;
import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.alm.tracker.model.ITestStepResult;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.variables.VariableExpander;
import com.cydevia.core.util.variables.VariableExpander.IVariablesProvider;
import com.cydevia.core.util.xml.HTMLSize;
import com.cydevia.ooxml.sml.SmlCell;
import com.cydevia.ooxml.sml.SmlDocument;
import com.cydevia.ooxml.sml.SmlDocument.ICellVisitor;
import com.cydevia.ooxml.sml.SmlSheet;
import com.cydevia.ooxml.sml.SmlTable;
import com.cydevia.platform.TransactionExecuter;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.persistence.model.PObjectReuseContext;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExcelRoundTripExportCommand extends AbstractExportCommand {
	/**
	 * Parameter keys. The boolean ones are read through exportHelper.getBooleanParam with per-key
	 * defaults; the test run key holds a test run id read with config.getParameter.
	 */
	private static final String PARAM_DURATIONS_AS_HOURS = "durationAsHours";
	private static final String PARAM_USE_OUTLINE_NUMBERS = "useOutlineNumbers";
	private static final String PARAM_ALLOW_DOCUMENT_STRUCTURE_CHANGES = "allowDocumentStructureChanges";
	private static final String PARAM_ID_AS_HYPERLINK = "idAsHyperlink";
	private static final String PARAM_TRIM_TOO_LONG_READ_ONLY_CONTENT = "trimTooLongReadOnlyContent";
	private static final String PARAM_TESTRUN = "testrun";

	/**
	 * Services supplied through the setters below; execute dereferences them without checks, so
	 * they must be set first.
	 */
	private ITrackerService trackerService;
	private IProjectService projectService;
	private ITestManagementService testService;
	private IExportHelper exportHelper;
	private IFieldExportCapability fieldExportCapability;

	/**
	 * Read only by getDefaultTemplate; when it is null, no default template is looked up.
	 */
	private String exporterId;
	/**
	 * Stays null until execute finishes without throwing; getResult returns it as is.
	 */
	private IExportResult exportResult;

	/**
	 * Shared with every WorkItemRowDataProvider this command creates; execute reads its flag after
	 * the export to build the result message.
	 */
	private Report report;

	private IExportHelper.Options formattingOptions;
	/**
	 * Defaults to true when the parameter is absent.
	 */
	private boolean idAsHyperlink;

	/**
	 * Exported depth first, in pre-order; table configurations are turned into a tree first.
	 */
	private IPObjectTree workItemTree;
	private IProject currentProject;
	/**
	 * Null unless the test run parameter is given; when it is set, rows follow test records and
	 * extra result and comment fields are added.
	 */
	private ITestRun testRun;

	/**
	 * Built once by getExportFields and then reused, so changes to config made after the first
	 * call have no effect.
	 */
	private List<IExportField> exportFields;

	/**
	 * Replaced by prepareRoundTripDocument on each execute; a value from setRoundTripDocument only
	 * matters when configureWorkItemsTable is called directly.
	 */
	private RoundTripSmlDocument rtDocument;

	private IExportObjectPrototype exportPrototype;
	/**
	 * Number of data rows in the template table, read before any row is added. Those rows act as
	 * row templates (the last for normal rows, the one before it for step rows) and are removed
	 * after export.
	 */
	private int templateRowsCount;

	/**
	 * Holds "projectId/workItemId" keys. The linked set keeps first-seen order and drops repeats
	 * when one test case appears in several records.
	 */
	private Set<String> testCasesWithMissingParameters = new LinkedHashSet<>();

	/**
	 * Lazily built by getTestRecords: test run records grouped by test case object id with the
	 * revision removed.
	 */
	private Map<IObjectId, List<ITestRecord>> testRecords;

	public void setTrackerService(ITrackerService trackerService) {
		this.trackerService = trackerService;
	}

	public void setProjectService(IProjectService projectService) {
		this.projectService = projectService;
	}

	public void setExportHelper(IExportHelper exportHelper) {
		this.exportHelper = exportHelper;
	}

	public void setFieldExportCapability(IFieldExportCapability fieldExportCapability) {
		this.fieldExportCapability = fieldExportCapability;
	}

	public void setTestCaseService(ITestManagementService testService) {
	    this.testService = testService;
	}

	public void setExporterId(String exporterId) {
		this.exporterId = exporterId;
	}

	@Override
	public void execute() throws Exception {
		// Fails before any document work when the policy disallows Word/Excel export.
		if(!trackerService.getTrackerPolicy().canUseWordExcelExport()) {
			throw new UserFriendlyRuntimeException(Localization.getString("dialog.exportWI.message.notAvailableFeature"));
		}
		// The reuse context is closed by try-with-resources only after the transactional run
		// returns or throws.
		try(PObjectReuseContext context = new PObjectReuseContext()) {
		    TransactionExecuter.executeSafely(new RunnableWEx<Void>() {
		        @Override
		        public Void runWEx() throws Exception {
		            executeInternal();
		            return null;
		        }
		    });
		}

		// report is created inside executeInternal, so this is reached only after a full run; the
		// status is OK even when the message warns about truncated cells.
		String message = null;
		if (report.tooManyCharactersInCell) {
			message = Localization.getString("dialog.exportWI.message.tooManyCharactersInCell");
		}
		exportResult = new ExportResult(IExportResult.Status.OK, message);
	}

	private void executeInternal() throws Exception {
		// A tree configuration supplies its tree directly; a table configuration's flat list is
		// turned into a tree by exportHelper.asTree so both share exportNodes.
		if (config instanceof ITreeExportConfiguration) {
			ITreeExportConfiguration treeConfig = (ITreeExportConfiguration) config;
			workItemTree = treeConfig.getWorkItemTree();
		} else if (config instanceof ITableExportConfiguration) {
			ITableExportConfiguration tableConfig = (ITableExportConfiguration) config;
			workItemTree = exportHelper.asTree(tableConfig.getWorkItems());
		} else {
			throw new IllegalArgumentException(Localization.getString("dialog.exportWI.message.unsupportedExportConfiguration") +
					Localization.getString("definition.colon") + config.getClass().getName());
		}

		// May be null. The protection call below guards against that, but the test run lookup uses
		// it directly.
		currentProject = projectService.getProjectForContextId(config.getContextId());

		String testRunId = (String) config.getParameter(PARAM_TESTRUN);
		if (testRunId != null) {
			testRun = testService.getTestRun(currentProject.getId(), testRunId);
		}

		// Options and report must exist before any row provider is created in exportNodes.
		createFormattingOptions();
		idAsHyperlink = exportHelper.getBooleanParam(config, PARAM_ID_AS_HYPERLINK, true);
		report = new Report();
		
		// prepare spreadsheet document writer
		prepareRoundTripDocument();

		// The prototype must exist before configureWorkItemsTable, because test step detection and
		// getExportFields query field types through it.
		exportPrototype = new ExportObjectPrototype(workItemTree, config.getContextId(), trackerService);
		configureWorkItemsTable();

		// save data into spreadsheet
		rtDocument.getValidationHandler().setModule(config.getModule());
		// Writes all rows; missing-parameter cases are only collected here, not thrown.
		exportNodes(workItemTree);

		// Thrown after every node is visited so the message lists all affected test cases, and
		// before save, so nothing is written to out.
		checkMissingTestParameters();

		// finish export
		boolean areTestStepsExported = areTestStepsExported();
		// The sheet is protected unless structure changes are allowed; exported test steps force
		// protection even then. Example: a module export with structure changes allowed and no
		// step columns stays unprotected.
		if (!allowDocumentStructureChange() || areTestStepsExported) {
			rtDocument.getWorkItemsTable().getSheet().protect(RoundTripSmlDocument.PROTECT_PASSWORD, currentProject != null && !areTestStepsExported, true);
		}
		// The handlers' state is saved into the workbook before it is written to out and closed.
		rtDocument.save();
		rtDocument.getSmlDocument().writeToAndClose(out);
	}

	private void prepareRoundTripDocument() {
	    // Variables are expanded in the raw document before it is wrapped in RoundTripSmlDocument,
	    // and after the internal sheet is removed, so that sheet's cells are never expanded.
	    SmlDocument smlDoc = parseTemplate();
		removeCydeviaSheet(smlDoc);
		expandVariables(smlDoc);

		// create custom workbook
		rtDocument = new RoundTripSmlDocument(smlDoc, trackerService, testService);
		rtDocument.setTestRun(testRun);
		// The change and internal-property handlers are cleared before being filled, so only
		// values from this export remain in the saved workbook.
		rtDocument.getChangesHandler().clear();
		rtDocument.getPropertiesHandler().selectTypeForNewWorkItem(currentProject);
		InternalPropertiesHandler internalPropsHandler = rtDocument.getInternalPropertiesHandler();
		internalPropsHandler.clear();
		internalPropsHandler.setProject(currentProject);
		// Records only whether a test run exists; its revision is stored separately, and only when
		// there is one.
		internalPropsHandler.setTestRun(testRun != null);
		if (testRun != null) {
			internalPropsHandler.setTestRunRevision(testRun.getDataRevision());
		}
		internalPropsHandler.setModule(config.getModule());
		internalPropsHandler.setAllowDocumentStructureChange(allowDocumentStructureChange());
	}
	
	// For modules only - if they want to allow structure changes, we create editable doc, otherwise we lock all fields.
	private boolean allowDocumentStructureChange() {
		// True only for module exports with the parameter set, which defaults to false; table and
		// tree exports without a module always get a locked structure.
		if (config.getModule() != null && exportHelper.getBooleanParam(config, PARAM_ALLOW_DOCUMENT_STRUCTURE_CHANGES, false)) {
			return true;
		} else {
			return false;
		}
	}

	private void checkMissingTestParameters() {
		if (!testCasesWithMissingParameters.isEmpty()) {
			// IDs are joined in the order they were met, using the localized separator, and the
			// whole export is aborted with a user-facing error.
			String separator = Localization.getString("definition.commaSpace"); 
			String testCaseIDs = CollectionsUtil.toString(testCasesWithMissingParameters, separator);
			String message = Localization.getString("core.testing.message.cannotExportTestCasesWithMissingParameters", new String[]{ testCaseIDs });
			throw new UserFriendlyRuntimeException(message);
		}
	}

	/**
	 * Sets the round-trip document.
	 */
	public void setRoundTripDocument(RoundTripSmlDocument roundTripDoc) {
		this.rtDocument = roundTripDoc;
	}

	/**
	 * Sets the export object prototype.
	 */
	public void setExportPrototype(IExportObjectPrototype exportPrototype) {
		this.exportPrototype = exportPrototype;
	}

	/**
	 * Removes the predefined _cydevia sheet.
	 */
	private void removeCydeviaSheet(SmlDocument smlDoc) {
		SmlSheet sheet = smlDoc.getSheet("_cydevia"); 
		if (sheet != null) {
			sheet.remove();
		}
	}

	/**
	 * Expands variables in all text cells and headers and footers of all sheets that
	 * are already present in the document. Expanded values are hard-coded, that is, the
	 * original text containing variables is replaced by this expanded result.
	 */
	private void expandVariables(final SmlDocument smlDocument) {
		// Export data comes from the module when there is one, otherwise from the project of the
		// export context.
		final ExportProperties exportProperties = new ExportProperties(getExportData(config.getModule()));
		final HashMap<String, Object> variables = createVariables(exportProperties);
		log.info("Expandable variables: " + variables);

		// Keys with null values (for example query or projectGroupName) still count as known and
		// expand to an empty string; Date values go through the export's default date format.
		final VariableExpander expander = new VariableExpander(new IVariablesProvider() {

			@Override
			public boolean isKnown(String var) {
				return variables.containsKey(var);
			}

			@Override
			public String getValue(String var) {
				Object value = variables.get(var);
				String valueStr;
				if (value instanceof Date) {
					valueStr = exportProperties.getDefaultDateFormat().format((Date) value);
				} else {
					valueStr = (value != null) ? value.toString() : "";
				}
				return valueStr;
			}
		});

		// Headers and footers of every sheet are expanded first, then every cell the document
		// visitor reaches.
		expandVariablesHeaderFooter(smlDocument, expander);
		expandVariablesCells(smlDocument, expander, variables);
	}

	private IExportData getExportData(IModule module) {
		return module != null ?
				ExportDataFactory.getData(module) :
				ExportDataFactory.getData(projectService.getProjectForContextId(config.getContextId()));
	}

	private void expandVariablesHeaderFooter(SmlDocument smlDocument,
			VariableExpander expander) {
		// One expander is reused for every sheet and part; expanded() is checked right after each
		// call, so it always reflects that call's text.
		for (int i = 0; i < smlDocument.getSheetCount(); i++) {
			SmlSheet sheet = smlDocument.getSheet(i);
			for (SmlSheet.HeaderFooterPart part : SmlSheet.HeaderFooterPart.values()) {
				String oldHeaderValue = sheet.getHeader(part);
				String newHeaderValue = expander.expandVariables(oldHeaderValue);
				// Only headers that actually contained a variable are written back, leaving the
				// others untouched.
				if (expander.expanded()) {
					sheet.setHeader(part, newHeaderValue);
				}
				String oldFooterValue = sheet.getFooter(part);
				String newFooterValue = expander.expandVariables(oldFooterValue);
				if (expander.expanded()) {
					sheet.setFooter(part, newFooterValue);
				}
			}
		}
	}

	/**
	 * Each cell performs its own replacement through the shared expander.
	 */
	private void expandVariablesCells(SmlDocument smlDocument, final VariableExpander expander, final HashMap<String, Object> variables) {
		smlDocument.visitCells(new ICellVisitor() {
			@Override
			public void visitCell(SmlCell smlCell) {
				smlCell.expandVariables(expander);
			}
		});
	}

	private HashMap<String, Object> createVariables(
			final ExportProperties exportProperties) {
		// Starts from the export's string properties; the entries added below override any with
		// the same key.
		HashMap<String, Object> variables = new HashMap<String, Object>();
		variables.putAll(exportProperties.getStringProperties());

		String query = null;
		// If a configuration implements both interfaces, the tree query wins because it is
		// assigned second; other configurations store a null query.
		if (config instanceof ITableExportConfiguration) {
			query = ((ITableExportConfiguration)config).getQuery();
		}
		if (config instanceof ITreeExportConfiguration) {
			query = ((ITreeExportConfiguration)config).getQuery();
		}
		variables.put("query", query); 

		// The group name and path are null when the context has no project group.
		IProjectGroup projectGroup = projectService.getProjectGroupForContextId(config.getContextId());
		variables.put("projectGroupName", projectGroup != null ? projectGroup.getName() : null); 
		variables.put("projectGroupPath", projectGroup != null ? projectGroup.getLocation().getLocationPath() : null); 
		
		if (testRun != null) {
			variables.put("testRunId", testRun.getId());
		}

		return variables;
	}

	private void createFormattingOptions() {
		// The three parameter flags default to false; work item backlinks are always included.
		formattingOptions = new Options();
		formattingOptions.contextModule = config.getModule();
		formattingOptions.useDecimalDurations = exportHelper.getBooleanParam(config, PARAM_DURATIONS_AS_HOURS, false);
		formattingOptions.useOutlineNumbers = exportHelper.getBooleanParam(config, PARAM_USE_OUTLINE_NUMBERS, false);
		formattingOptions.trimTooLongReadOnlyContent = exportHelper.getBooleanParam(config, PARAM_TRIM_TOO_LONG_READ_ONLY_CONTENT, false);
		formattingOptions.includeWorkItemBacklinks = true;
	}

	public void configureWorkItemsTable() {
		// Read here, before exportNodes adds rows, so it counts only template rows. The column
		// steps then run in order: list first, because locking and alignment read the final
		// headers.
		templateRowsCount = rtDocument.getWorkItemsTable().getDataRowsCount();
		
		configureColumnsList();
		configureColumnsLocking();
		configureColumnsAlignment();
	}

	/**
	 * Makes sure exported data contains exactly columns specified in export
	 * configuration and in the same order. That is, if required field is not in the
	 * template, a new column is added. If the field is in the template but at
	 * wrong place, the columns are swapped. If the field is in the template but
	 * not in the export configuration, its column is removed from the template.
	 * 
	 * Adds two special columns - type and _cydevia. Module-specific columns
	 * like ID, Heading, Description are treated as any other data fields.
	 * 
	 * Also expands columns for test steps - each test step has '#' column and
	 * one column for each test step key.
	 */
	private void configureColumnsList() {
		// The test-steps template column is split first, so the matching below already sees the
		// step and key columns.
		expandTestStepsColumnsIfNeeded(rtDocument);

		List<String> exportFieldIds = toFieldIds(getExportFields());
		log.info("Export fields: " + exportFieldIds);

		SmlTable wiTable = rtDocument.getWorkItemsTable();
		ColumnMap columnMap = rtDocument.getColumnMap();
		List<String> headers = wiTable.getColumnHeaders();
		List<String> headerFieldIds = new ArrayList<String>(headers.size());
		for (String header : headers) {
			// guessFieldId yields null for headers it cannot map; those columns are skipped below,
			// not removed.
			String fieldId = columnMap.guessFieldId(header, config.getContextId());
			headerFieldIds.add(fieldId);
		}
		log.info("Template columns: " + headers);
		log.info("Template fields: " + headerFieldIds);

		// Type is appended as a hidden column when it is neither exported nor in the template.
		// When it is only in the template, it is kept there hidden. When it is exported, it is
		// treated as an ordinary field.
		boolean skipType = false;
		boolean addType = false;
		if (!exportFieldIds.contains("type")) {
			if (!headerFieldIds.contains("type")) {
				addType = true;
			} else {
				skipType = true;
			}
		}

		int columnIndex = 0;
		int fieldIndex = 0;
		// Invariant: recognized columns before columnIndex match export fields before fieldIndex.
		// headers and headerFieldIds are changed in step with the table, so indexes stay aligned.
		// Example: fields [id,title,status] and template [title,id,priority,type]: title/id are
		// swapped, priority is removed, type is hidden, and status is appended.
		while (columnIndex < headers.size()) {
			String fieldId = headerFieldIds.get(columnIndex);

			// ignore columns representing invalid fields (unknown or no longer supported) and the _cydevia column
			if (fieldId == null || "_cydevia".equals(fieldId)) {
			    columnIndex++;
				continue;
			}

			// prefer to add a new column for type, otherwise keep existing one in the template
			if (fieldId.equals("type") && skipType) {
				wiTable.setColumnHidden(columnIndex); // type field should still be exported in hidden column
				columnIndex++; 
				continue;
			}

			// Null once all export fields are placed; every later recognized column then falls to
			// the removal branch.
			IExportField exportField = (fieldIndex < getExportFields().size()) ? getExportFields().get(fieldIndex) : null;

			if (exportField != null && fieldId.equals(exportField.getFieldId())) {
				// column is OK - right field in correct column; continue to check next column and field 
				columnIndex++;
				fieldIndex++;
				continue;
			}

			int idx;
			// If this column's field is still needed further on, the current export field is
			// placed here, either by moving its column in or by creating one. Otherwise the column
			// serves no pending field and is dropped.
			if (exportField != null && containsAfterIndex(fieldId, exportFieldIds, fieldIndex + 1)) {
				// there is the field somewhere - search for it in the template
				idx = indexOf(exportField.getFieldId(), headerFieldIds, columnIndex + 1);
				// New column at columnIndex; the template column it displaces moves right and is
				// examined on the next pass.
				if (idx < 0) {
					// field not found in template - a new column must be added
					addTableColumn(wiTable, columnIndex, exportField);
					headers.add(columnIndex, exportField.getFieldId());
					headerFieldIds.add(columnIndex, exportField.getFieldId());
					columnIndex++;
					fieldIndex++;
				} else {
					// field found in template - swap columns; continue to check the same columns again
					wiTable.swapColumns(columnIndex, idx);
					Collections.swap(headers, columnIndex, idx);
					Collections.swap(headerFieldIds, columnIndex, idx);
				}
			} else {
				// field not needed - delete from template, do not increment index because next column will take place of the removed one
				wiTable.removeColumn(columnIndex);
				headers.remove(columnIndex);
				headerFieldIds.remove(columnIndex);
			}
		}

		// append the remaining export fields
		while (fieldIndex < getExportFields().size()) {
			addTableColumn(wiTable, wiTable.getColumnCount(), getExportFields().get(fieldIndex));
			fieldIndex++;
		}

		// add special columns
		if (addType) {
			// Appended at the end with no neighbour to copy width from, hence hidden by default.
			wiTable.addColumn(wiTable.getColumnCount(), Localization.getString("definition.type")); 	// no position for retrieving the column width,
			wiTable.setColumnHidden(wiTable.getColumnCount()-1);											// so set it hidden and let the user unhide if needed
		}

		// The unique-id column may appear under the header the column map gives it; otherwise the
		// literal name is used.
		String uniqueIdHeader = rtDocument.getColumnMap().getHeader("_cydevia");
		if (uniqueIdHeader == null) {
			uniqueIdHeader = "_cydevia";
		}
		// The _cydevia column is always present and hidden, either appended or found under the
		// header the column map gives it.
		if (!headers.contains(uniqueIdHeader)) {
			// position should not matter for this special column
			wiTable.addColumn(wiTable.getColumnCount(), "_cydevia"); 	// no position for retrieving the column width,
			wiTable.setColumnHidden(wiTable.getColumnCount() - 1);										// so set it hidden and let the user unhide if needed
		} else {
			wiTable.setColumnHidden(headers.indexOf(uniqueIdHeader));
		}
	}

	private void addTableColumn(SmlTable wiTable, int columnIndex, IExportField exportField) {
		// The header is made unique from the field name; the preceding column index is passed
		// along, which is -1 when inserting at position 0.
		wiTable.addColumn(columnIndex, wiTable.getUniqueHeader(exportField.getFieldName()), columnIndex - 1);

		// Width is applied only when positive; zero leaves the width the table assigned.
		if (exportField.getColumnWidth()>0) {
			wiTable.setColumnWidth(columnIndex, exportField.getColumnWidth());
		}
	}

	private void expandTestStepsColumnsIfNeeded(RoundTripSmlDocument rtDocument) {
		SmlTable wiTable = rtDocument.getWorkItemsTable();
		ColumnMap columnMap = rtDocument.getColumnMap();
		List<String> headers = wiTable.getColumnHeaders();

		int testStepsColumnIndex = -1;
		String testStepsFieldId = null;
		// Only the first column whose field type is test steps is expanded.
		for (int i = 0; i < headers.size(); i++) {
			String header = headers.get(i);
			String fieldId = columnMap.guessFieldId(header, config.getContextId());
			if (fieldId != null && TypeHelper.isTestSteps(exportPrototype.getFieldType(fieldId))) {
				testStepsColumnIndex = i;
				testStepsFieldId = fieldId;
				break;
			}
		}

		// Example: steps column at index 3 and keys [A,B]. The step-number column goes to 4, A to
		// 5 and B to 6; removing column 3 then shifts them to 3, 4 and 5, so they take the
		// original place.
		if (testStepsColumnIndex >= 0) {
			int testStepsColumnWidth = wiTable.getColumnWidth(testStepsColumnIndex);

			// first column is step id
			String fieldId = ExportObjectPrototype.getTestStepIdFieldId(testStepsFieldId);
			String header = wiTable.getUniqueHeader("#"); 
			wiTable.addColumn(testStepsColumnIndex + 1, header, testStepsColumnIndex);
			int columnWidth = getTestStepColumnWidth(null, testStepsColumnWidth);
			if (columnWidth > 0) {
				wiTable.setColumnWidth(testStepsColumnIndex + 1, columnWidth);
			}
			// The mapping lets later guessFieldId calls resolve the new header to the step-id
			// field.
			columnMap.addMapping(header, fieldId);

			// following columns are for individual test step keys
			String projectId = testRun != null ? testRun.getProjectId() : exportPrototype.getMainProjectId();
			List<ITestStepKeyOpt> keys = testService.getTestStepsKeys(projectId);
			for (int i = 0; i < keys.size(); i++) {
				ITestStepKeyOpt key = keys.get(i);
				fieldId = ExportObjectPrototype.getTestStepKeyFieldId(testStepsFieldId, key);
				header = wiTable.getUniqueHeader(key.getName() != null ? key.getName() : key.getId());
				wiTable.addColumn(testStepsColumnIndex + i + 2, header, testStepsColumnIndex);
				columnWidth = getTestStepColumnWidth(key, testStepsColumnWidth);
				if (columnWidth > 0) {
					wiTable.setColumnWidth(testStepsColumnIndex + i + 2, columnWidth);
				}
				columnMap.addMapping(header, fieldId);
			}

			wiTable.removeColumn(testStepsColumnIndex);
		}
	}

	private int getTestStepColumnWidth(ITestStepKeyOpt key, int parentWidth) {
		if (key == null) {
			// The step-number column gets a fixed width whether or not there is a parent width.
			return 35; // return default width for test step index column if needed
		}

		if (key.getColumnWidth() != null) {
			// The key's width string is parsed by HTMLSize and turned into pixels relative to the
			// parent column's width.
			HTMLSize width = HTMLSize.fromString(key.getColumnWidth());
			if (width != null) {
				// getExportFields passes 0, so its key widths are always computed against a
				// 600-pixel parent.
				if (parentWidth <= 0) {
					parentWidth = 600; // not ideal, but returning 0 does nothing so this is probably more suitable
				}
				return width.getPixels(HTMLSize.fromPixels(parentWidth));
			}
		}

		// Callers set widths only when the result is greater than zero, so 0 means "keep the
		// default".
		return 0; // do not set width in this case
	}

	private List<IExportField> getExportFields() {
		if (exportFields == null) {
			exportFields = new ArrayList<IExportField>();
			// An explicit field list in the configuration wins; otherwise fields are derived from
			// the template's columns.
			if (!config.getExportFields().isEmpty()) {
				exportFields.addAll(config.getExportFields());
			} else {
				if (testRun != null) {
					// For test runs, template headers mapped to the legacy test case result and
					// comment fields are remapped first, so the template fields come out as test
					// record fields.
					fixOldMappingOfTestRecordFields();
				}
				// if we are not exporting configuration in config, create default from template file 
				List<IExportField> templateFields = ExcelExportTemplate.getExportFieldsInternal(rtDocument, new TypeHelper(), config.getContextId(), trackerService.getDataService());
				exportFields.addAll(templateFields);
			}

			// expand test step columns if needed
			ColumnMap columnMap = rtDocument.getColumnMap();
			for (int i = 0; i < exportFields.size(); i++) {
				IExportField exportField = exportFields.get(i);

				if (TypeHelper.isTestSteps(exportPrototype.getFieldType(exportField.getFieldId()))) {
					// The test steps field is replaced in place: the step-number field at i, then
					// one field per key at i+1, i+2 and so on. With two keys, [x,steps,y] becomes
					// [x,#,A,B,y].
					exportFields.remove(i);

					// first column is a step id
					String testStepsFieldId = exportField.getFieldId();
					String fieldId = ExportObjectPrototype.getTestStepIdFieldId(testStepsFieldId);
					String header = "#";
					// The step-number column is always read-only; key columns take the read-only
					// flag of the original steps field.
					ExportField testStepExportField = new ExportField(fieldId, header, true);
					testStepExportField.setColumnWidth(getTestStepColumnWidth(null, 0));
					exportFields.add(i, testStepExportField);
					columnMap.addMapping(header, fieldId);

					// following columns are for individual test step keys
					List<ITestStepKeyOpt> keys = testService.getTestStepsKeys(getProjectId());
					for (int keyIndex = 0; keyIndex < keys.size(); keyIndex++) {
						ITestStepKeyOpt key = keys.get(keyIndex);
						fieldId = ExportObjectPrototype.getTestStepKeyFieldId(testStepsFieldId, key);
						header = key.getName() != null ? key.getName() : key.getId();
						testStepExportField = new ExportField(fieldId, header, exportField.isReadOnly());
						testStepExportField.setColumnWidth(getTestStepColumnWidth(key, 0));
						exportFields.add(i + keyIndex + 1, testStepExportField);
						columnMap.addMapping(header, fieldId);
					}
				}
			}

			if (testRun != null) {
				IExportField testResultField = null;
				for (IExportField exportField : exportFields) {
					if (exportField.getFieldId().equals("_testRecord.result")) {
						testResultField = exportField;
						break;
					}
				}

				// Result and comment fields are appended as editable only when no result field is
				// present; an existing result field suppresses both.
				if (testResultField == null) {
					String testResultName = exportPrototype.getFieldLabel("_testRecord.result");
					exportFields.add(new ExportField("_testRecord.result", testResultName, false));

					String testCommentName = exportPrototype.getFieldLabel("_testRecord.comment");
					exportFields.add(new ExportField("_testRecord.comment", testCommentName, false));
				}
			}
		}
		return exportFields;
	}

	private void fixOldMappingOfTestRecordFields() {
		TestsConfiguration testsConfig = rtDocument.getTestsConfiguration();
		String testResultId = testsConfig.getTestCaseTestResultFieldId();
		String testCommentId = testsConfig.getTestCaseTestCommentFieldId();
		// Nothing to remap when neither legacy field id is configured.
		if (ObjectUtils.emptyString(testResultId) && ObjectUtils.emptyString(testCommentId)) {
			// no old mapping, nothing to fix
			return;
		}

		SmlTable wiTable = rtDocument.getWorkItemsTable();
		ColumnMap columnMap = rtDocument.getColumnMap();
		List<String> headers = wiTable.getColumnHeaders();
		for (int i = 0; i < headers.size(); i++) {
			String header = headers.get(i);
			String fieldId = columnMap.guessFieldId(header, config.getContextId());
			// The same header can be remapped to both result and comment if both legacy ids name
			// the same field.
			if (!ObjectUtils.emptyString(testResultId) && testResultId.equals(fieldId)) {
				columnMap.addMapping(header, "_testRecord.result");
			}
			if (!ObjectUtils.emptyString(testCommentId) && testCommentId.equals(fieldId)) {
				columnMap.addMapping(header, "_testRecord.comment");
			}
		}
	}

	private boolean areTestStepsExported() {
		// Builds the cached field list on first use; true as soon as any step-id or step-key field
		// is present.
		for (IExportField exportField : getExportFields()) {
		    if (ExportObjectPrototype.isTestStepField(exportField.getFieldId())) {
		        return true;
		    }
		}
		return false;
	}

	private String getProjectId() {
		// Null when the context resolves to no project.
		IProject project = trackerService.getProjectsService().getProjectForContextId(config.getContextId());
		return project != null ? project.getId(): null;
	}

	/**
	 * readonly fields will be locked
	 * other fields might be locked by default -> which is what we want
	 * because of this, locked fields need to be computed both for "true" and "false" value for proper option.
	 */
	private void configureColumnsLocking() {
		// Duplicate field ids collapse to the last field in the map.
		Map<String, IExportField> exportFieldsMap = getExportFieldsMap();

		ColumnMap columnMap = rtDocument.getColumnMap();
		SmlTable wiTable = rtDocument.getWorkItemsTable();

		List<String> headers = rtDocument.getWorkItemsTable().getColumnHeaders();

		boolean allowDocumentStructureChange = rtDocument.getInternalPropertiesHandler().getAllowDocumentStructureChange();

		List<String> editableFields = new ArrayList<String>();
		for (int i = 0; i < headers.size(); i++) {
			String header = headers.get(i);
			String fieldId = columnMap.guessFieldId(header, config.getContextId());
			if (fieldId == null) {
				continue;
			}

			IExportField exportField = exportFieldsMap.get(fieldId);
			if (exportField == null) {
				continue;
			}

			// The table-relative index i is converted to a sheet column; rows are offset by one to
			// skip the header row.
			int columnIndex = wiTable.getColumnIndex(i);

			boolean canExportOnlyReadOnly = fieldExportCapability.canExportOnlyReadOnly(fieldId, exportPrototype.getFieldType(fieldId));
			// Without structure changes, a field is locked when it is read-only or can only be
			// exported read-only. With structure changes, only the second rule applies.
			boolean readOnly = exportField.isReadOnly() || canExportOnlyReadOnly;
			if (allowDocumentStructureChange) {
				if (canExportOnlyReadOnly) {
					readOnly = true; // some fields marked as "can export only readonly" support only one direction export
				} else {
					readOnly = false; // allowing users to lock/unlock custom fields
				}
			}
			
			// Only template rows are locked, so rows later copied from them carry the same lock
			// state.
			for (int j = 0; j < templateRowsCount; j++) {
				SmlCell cell = wiTable.getSheet().getOrCreateCell(wiTable.getRowIndex(1 + j), columnIndex);
				cell.setLocked(readOnly);
			}

			if (!readOnly) {
				editableFields.add(fieldId);
			}
		}

		// test run exports editable fields based on test case and test record fields are not allowed
		if (testRun != null) {
			// In a test run, test record fields stay unlocked in the sheet but are dropped from
			// the editable list stored in the workbook.
			editableFields.removeAll(ExportObjectPrototype.TEST_RECORD_FIELDS);
		}

		rtDocument.getInternalPropertiesHandler().setEditableFields(editableFields);
	}

	/**
	 * colums alignment is set to avoid the need of double alignment on first time edit of the cell
	 */
	private void configureColumnsAlignment() {
		// Alignment is set only when the structure may change, since otherwise columns are locked
		// as configured.
		boolean allowDocumentStructureChange = rtDocument.getInternalPropertiesHandler().getAllowDocumentStructureChange();
		if (!allowDocumentStructureChange) {
			return;
		}
		
		Map<String, IExportField> exportFieldsMap = getExportFieldsMap();

		ColumnMap columnMap = rtDocument.getColumnMap();
		SmlTable wiTable = rtDocument.getWorkItemsTable();

		List<String> headers = rtDocument.getWorkItemsTable().getColumnHeaders();

		for (int i = 0; i < headers.size(); i++) {
			String header = headers.get(i);
			String fieldId = columnMap.guessFieldId(header, config.getContextId());
			if (fieldId == null) {
				continue;
			}

			IExportField exportField = exportFieldsMap.get(fieldId);
			if (exportField == null) {
				continue;
			}
			
			// Hidden columns, such as type and the unique-id column, are left untouched.
			if (wiTable.isColumnHidden(i)) {
				continue;
			}

			int columnIndex = wiTable.getColumnIndex(i);
			// Only the first template row is aligned.
			SmlCell cell = wiTable.getSheet().getOrCreateCell(wiTable.getRowIndex(1), columnIndex);
			cell.setHorizontalAlignLeft();
		}
	}

	private Map<String, IExportField> getExportFieldsMap() {
		Map<String, IExportField> result = new HashMap<String, IExportField>();

		for (IExportField field : getExportFields()) {
			result.put(field.getFieldId(), field);
		}
		return result;
	}

	private static List<String> toFieldIds(List<IExportField> exportFields) {
		List<String> ids = new ArrayList<String>(exportFields.size());
		for (IExportField exportField : exportFields) {
			ids.add(exportField.getFieldId());
		}
		return ids;
	}

	private boolean containsAfterIndex(String item, List<?> items, int startIndex) {
		// An empty tail returns false, including when startIndex is past the end.
		if (startIndex >= items.size()) {
			return false;
		}
		return items.subList(startIndex, items.size()).contains(item);
	}

	private static int indexOf(String item, List<?> items, int startIndex) {
		// Returns the first match at or after startIndex, or -1; item must not be null.
		for (int i = startIndex; i < items.size(); i++) {
			if (item.equals(items.get(i))) {
				return i;
			}
		}
		return -1;
	}

	private SmlDocument parseTemplate() {
		IExportTemplate template = config.getTemplate();
		// Order of choice: the configured template, then a default from the export manager, then
		// the bundled roundtrip.xlsx next to this class.
		if (template == null) {
			// If there is no given template, try to find default one based on the config
			template = getDefaultTemplate();
		}

		InputStream content = template != null ? template.getContent() : this.getClass().getResourceAsStream("roundtrip.xlsx"); 
		return SmlDocument.fromInputStream(content);
	}

    protected IExportTemplate getDefaultTemplate() {
        // Without an exporter id no lookup is done and null is returned.
        if (exporterId != null) {
            IExportManager exportManager = trackerService.getExportManager();
            IExporterDescriptor descriptor = exportManager.getExporterDescriptor(exporterId);
            List<IExportTemplate> templates = exportManager.getTemplates(descriptor, config.getContextId());
            if (!templates.isEmpty()) {
                // If templates from project are present return template from the project not global, but any template from the project is ok
                for (IExportTemplate exportTemplate : templates) {
                    // A template with a context name belongs to a project and is preferred over
                    // global ones; among project templates the first listed wins.
                    boolean projectTemplate = exportTemplate.getContextId().getContextName() != null;
                    if (projectTemplate) {
                        return exportTemplate;
                    }
                }
                // If not, return first template from the list
                return templates.get(0);
            }
        }
        return null;
    }

	private void exportNodes(IPObjectTree tree) {
		SmlTable wiTable = rtDocument.getWorkItemsTable();
		// Roots are exported in iteration order at level 0; children get level+1.
		for (Iterator<?> iter = tree.getRootNodes().iterator(); iter.hasNext();) {
			IPObjectTreeNode node = (IPObjectTreeNode) iter.next();
			exportNodes(wiTable, node, 0, rtDocument);
		}

		// One row is removed from the end for each template row counted in
		// configureWorkItemsTable.
		for (int i = 0; i < templateRowsCount; i++) {
			wiTable.removeLastRow();
		}
		rtDocument.getSmlDocument().removeCachedCalculatedValues(); // required because we removed rows from the middle of a table

		// One row is added after the template rows are removed.
		wiTable.extendTableByRow();
	}

	private void exportNodes(SmlTable writer, IPObjectTreeNode node,
			int level, RoundTripSmlDocument roundTripDoc) {
		exportNode(writer, node.getObject(), level, roundTripDoc);
		for (Iterator<?> iter = node.getChildNodes().iterator(); iter.hasNext();) {
			IPObjectTreeNode childNode = (IPObjectTreeNode) iter.next();
			exportNodes(writer, childNode, level + 1, roundTripDoc);
		}
	}

	private void exportNode(SmlTable table, IPObject object, int level, RoundTripSmlDocument roundTripDoc) {
		// Example: with 2 template rows, normal rows use row 1 and step rows use row 0; with 1
		// row, both use row 0.
		int normalRowTemplateIndex = templateRowsCount - 1;
		int testStepRowTemplateIndex = templateRowsCount > 1 ? templateRowsCount - 2 : templateRowsCount - 1;
		if (object instanceof IWorkItem) {
			IWorkItem workItem = (IWorkItem) object;
			log.info("Processing work item: " + workItem.getProjectId() + "/" + workItem.getId());
			// The revision-free instance is used for the record lookup because the record map keys
			// have their revisions removed.
			IWorkItem workItemNoRevision = (IWorkItem)workItem.getDataSvc().getVersionedInstance(workItem.getObjectId(), null);

			List<ITestRecord> testRecords = getTestRecords(workItemNoRevision);
			// A test case with several records (for example iterations) gets one row group per
			// record; otherwise it gets one group with no record.
			if (!testRecords.isEmpty()) {
				for (ITestRecord testRecord : testRecords) {
					exportWorkItem(table, level, roundTripDoc, normalRowTemplateIndex, testStepRowTemplateIndex, workItem, testRecord);
				}
			} else {
				exportWorkItem(table, level, roundTripDoc, normalRowTemplateIndex, testStepRowTemplateIndex, workItem, null);
			}
			// Releases the node's object after all of its rows are written.
			workItem.forget();
		}
		// These checks are independent, so an object matching both would be exported twice.
		if (object instanceof IRevision) {
			IRevision revision = (IRevision) object;
			log.info("Processing revision: " + revision.getName());

			SmlTable.IRowDataProvider rowDataProvider = new RevisionRowDataProvider(revision, level, roundTripDoc, formattingOptions, exportHelper);
			table.addRowUsingTemplate(rowDataProvider, templateRowsCount, normalRowTemplateIndex);
			revision.forget();
		}
	}

	protected void exportWorkItem(@NotNull SmlTable table, int level, @NotNull RoundTripSmlDocument roundTripDoc,
			int normalRowTemplateIndex, int testStepRowTemplateIndex,
			@NotNull IWorkItem workItem, @Nullable ITestRecord testRecord) {
		// -1 marks a row that is not part of an iteration.
		final int iteration = testRecord != null && testRecord.isIteration() ? testRecord.getIteration() : -1;
		boolean workItemFromTestRecord = false;
		// When the record points at another revision, that revision is exported unless test cases
		// are selected by a static live doc. The flag is set either way and drives the forget
		// calls.
		if (testRecord != null && !(testRecord.getTestCaseWithRevision().equals(workItem))) {
		    // unless the test run selects test cases by a static live doc, use the test case revision of the record
		    if (!"staticLiveDoc".equals(testRun.getSelectTestCasesBy().getId())) {
		        workItem = testRecord.getTestCaseWithRevision();
		    }
		    workItemFromTestRecord = true;
		}
		boolean testingMode = testRun != null;

		boolean exported = false;
		// Steps are rendered only when step columns are exported and the item has a non-null steps
		// value; in every other case one plain row is written.
		if (areTestStepsExported()) {
			ICustomField testStepsField = testService.getTestStepsCustomField(workItem);
            if (testStepsField != null) {
                ITestSteps testSteps = (ITestSteps) workItem.getValue(testStepsField.getId());
                if (testSteps != null) {
                    // create these only if the work item has test steps to export the effort is unimportant otherwise
                    RenderingProvider.ITestStepsRenderer testStepsRenderer = RenderingProvider.getInstance().getTestStepsRenderer(testRun, workItem, testRecord);

                    // A test case with unresolved parameters is only recorded and gets no row; the
                    // export fails after all nodes are processed.
                    if (testStepsRenderer.hasMissingParameters()) {
                        testCasesWithMissingParameters.add(workItem.getProjectId() + "/" + workItem.getId());
                        if (workItemFromTestRecord) {
                            workItem.forget();
                        }
                        return;
                    }

                    List<ITestStepResult> stepResults = Collections.<ITestStepResult> emptyList();
                    if (testRecord != null) {
                        stepResults = testRecord.getTestStepResults();
                    }
                    List<ITestStep> steps = testSteps.getSteps();
                    if (!steps.isEmpty()) {
                        for (int i = 0; i < steps.size(); i++) {
                            ITestStep step = steps.get(i);
                            final boolean firstRow = i == 0;
                            final boolean lastRow = i == steps.size() - 1;
                            // Steps beyond the recorded results get a null result.
                            ITestStepResult result = i < stepResults.size() ? stepResults.get(i) : null;
                            // The test record and testing mode go only on the first step row;
                            // later rows show just step data, in the secondary style.
                            IExportObject exportObject = new ExportObject(workItem, firstRow ? testRecord : null, firstRow ? testingMode : false,
                                    testStepsField.getId(), i, step, result, testSteps.getKeys(), testStepsRenderer);
                            WorkItemRowDataProvider rowDataProvider = new WorkItemRowDataProvider(exportObject, workItem, level, roundTripDoc, formattingOptions, exportHelper,
                                    idAsHyperlink, report, log, lastRow, iteration);
                            rowDataProvider.setSecondaryStyle(i > 0);
                            // The first step row copies the normal template row; later rows copy
                            // the step template row.
                            table.addRowUsingTemplate(rowDataProvider, templateRowsCount, firstRow ? normalRowTemplateIndex : testStepRowTemplateIndex);
                        }
                        exported = true;
                    }
                }
			}
		}

		// Also covers an empty step list, which yields one plain row.
		if (!exported) {
			IExportObject exportObject = new ExportObject(workItem, testRecord, testingMode);
			SmlTable.IRowDataProvider rowDataProvider = new WorkItemRowDataProvider(exportObject, workItem, level, roundTripDoc, formattingOptions, exportHelper,
					idAsHyperlink, report, log, true, iteration);
			table.addRowUsingTemplate(rowDataProvider, templateRowsCount, normalRowTemplateIndex);
		}

		if (workItemFromTestRecord) {
			workItem.forget();
		}
	}

	@NotNull
	private List<ITestRecord> getTestRecords(@NotNull IWorkItem workItem) {
		// Returns an empty list when there is no test run or the work item has no records.
		List<ITestRecord> result = null;
		if (testRun != null) {
			if (testRecords == null) {
				this.testRecords = new HashMap<>();
				// Built on the first call for the whole run; records without a test case are
				// skipped.
				for (ITestRecord record : testRun.getAllRecords()) {
					IWorkItem testCase = record.getTestCase();
					if (testCase != null) {
						// Drops the revision from the local id so every revision of a test case
						// maps to one key.
						IObjectId objectIdNoRevision = testCase.getObjectId().setLocalId(testCase.getObjectId().getLocalId().removeRevision());
						List<ITestRecord> records = testRecords.get(objectIdNoRevision);
						if (records == null) {
							testRecords.put(objectIdNoRevision, records = new ArrayList<>());
						}
						records.add(record);
					}
				}
			}
			result = testRecords.get(workItem.getObjectId());
		}
		return result != null ? result : Collections.<ITestRecord>emptyList();
	}

	@Override
	public IExportResult getResult() {
		// Null until execute completes.
		return exportResult;
	}

	/**
	 * Mutable flag holder shared with row providers; tooManyCharactersInCell stays set once any
	 * cell exceeded the limit.
	 */
	static class Report {
		public boolean tooManyCharactersInCell;
	}
}
