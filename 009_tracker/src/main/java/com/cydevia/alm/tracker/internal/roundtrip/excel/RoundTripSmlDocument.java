package com.cydevia.alm.tracker.internal.roundtrip.excel;

import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.TestsConfiguration;
import com.cydevia.alm.tracker.internal.exporter.ExportObjectPrototype;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.ooxml.sml.SmlDocument;
import com.cydevia.ooxml.sml.SmlSheet;
import com.cydevia.ooxml.sml.SmlTable;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A spreadsheet prepared for the Excel round-trip: the work items table ("WorkItems"), the hidden
 * sheets that carry what the import needs (internal "_cydevia", external "_cydevia_config") and the
 * handlers that read and write them. save() writes every handler's state back into the workbook.
 */
public class RoundTripSmlDocument {

    /** Password of the protected work items sheet. */
    public static final String PROTECT_PASSWORD = "cydevia";

    public static final String WORK_ITEMS_TABLE = "WorkItems";

    public static final String INTERNAL_DATA_SHEET = "_cydevia";

    public static final String EXTERNAL_DATA_SHEET = "_cydevia_config";

    private final SmlDocument smlDocument;
    private final ITrackerService trackerService;
    private final ITestManagementService testService;
    private ITestRun testRun;
    private PropertiesHandler propertiesHandler;
    private InternalPropertiesHandler internalPropertiesHandler;
    private ColumnMap columnMap;
    private ChangesHandler changesHandler;
    private ValidationHandler validationHandler;
    private StyleMap styleMap;

    public RoundTripSmlDocument(@NotNull InputStream in, @NotNull ITrackerService trackerService, @Nullable ITestManagementService testService) {
        this(SmlDocument.fromInputStream(in), trackerService, testService);
    }

    public RoundTripSmlDocument(@NotNull SmlDocument smlDocument, @NotNull ITrackerService trackerService, @Nullable ITestManagementService testService) {
        this.smlDocument = smlDocument;
        this.trackerService = trackerService;
        this.testService = testService;
    }

    @NotNull
    public SmlDocument getSmlDocument() {
        return smlDocument;
    }

    /** The table the work items are exported into; a document without it is no round-trip document. */
    @NotNull
    public SmlTable getWorkItemsTable() {
        SmlTable table = smlDocument.getTable(WORK_ITEMS_TABLE);
        if (table == null) {
            // Throws rather than returning null.
            throw new IllegalArgumentException("The document has no table named " + WORK_ITEMS_TABLE);
        }
        return table;
    }

    @NotNull
    public SmlSheet getOrCreateInternalDataSheet() {
        return getOrCreateDataSheet(INTERNAL_DATA_SHEET);
    }

    @NotNull
    public SmlSheet getOrCreateExternalDataSheet() {
        return getOrCreateDataSheet(EXTERNAL_DATA_SHEET);
    }

    private SmlSheet getOrCreateDataSheet(String name) {
        SmlSheet sheet = smlDocument.getSheet(name);
        if (sheet == null) {
            // Hidden only when created here; an existing sheet keeps its visibility.
            sheet = smlDocument.createSheet(name);
            sheet.setHidden();
        }
        return sheet;
    }

    /**
     * Each handler is created on first use and kept, so every caller shares one instance per
     * document.
     */
    public PropertiesHandler getPropertiesHandler() {
        if (propertiesHandler == null) {
            propertiesHandler = new PropertiesHandler(this, trackerService);
        }
        return propertiesHandler;
    }

    public InternalPropertiesHandler getInternalPropertiesHandler() {
        if (internalPropertiesHandler == null) {
            internalPropertiesHandler = new InternalPropertiesHandler(this, trackerService);
        }
        return internalPropertiesHandler;
    }

    public ColumnMap getColumnMap() {
        if (columnMap == null) {
            columnMap = new ColumnMap(this, trackerService.getDataService());
        }
        return columnMap;
    }

    public ChangesHandler getChangesHandler() {
        if (changesHandler == null) {
            changesHandler = new ChangesHandler(this);
        }
        return changesHandler;
    }

    public ValidationHandler getValidationHandler() {
        if (validationHandler == null) {
            validationHandler = new ValidationHandler(this);
        }
        return validationHandler;
    }

    public StyleMap getStyleMap() {
        if (styleMap == null) {
            styleMap = new StyleMap(smlDocument);
        }
        return styleMap;
    }

    @Nullable
    public ITestRun getTestRun() {
        return testRun;
    }

    public void setTestRun(@Nullable ITestRun testRun) {
        this.testRun = testRun;
    }

    /** Exported for a test run, or (on import) the document says it was. */
    public boolean isTestMode() {
        // On import no test run is set, so the internal properties decide; calling this creates
        // their handler.
        return testRun != null || getInternalPropertiesHandler().isTestRun();
    }

    public boolean isTestField(@Nullable String fieldId) {
        // A null id is never a test field.
        return fieldId != null && (ExportObjectPrototype.TEST_RECORD_FIELDS.contains(fieldId) || ExportObjectPrototype.isTestStepField(fieldId));
    }

    /** The tests configuration of the document's project (or the global one). */
    @NotNull
    public TestsConfiguration getTestsConfiguration() {
        ITrackerProject project = getInternalPropertiesHandler().getProject();
        // A missing project passes a null id.
        return testService.getConfiguration(project != null ? project.getId() : null);
    }

    /** Writes the handlers' state into the workbook; the hidden sheets hold it for the import. */
    public void save() {
        // Each handler is created if it does not exist yet, so each one writes its state even if
        // nothing used it. The style map is not saved here.
        getPropertiesHandler().save();
        getInternalPropertiesHandler().save();
        getColumnMap().save();
        getChangesHandler().save();
        getValidationHandler().save();
    }
}
