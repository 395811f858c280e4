/*
 * Export template backed by an Excel round-trip workbook, reporting which work item fields the
 * workbook exports. The template content is parsed into an SmlDocument and wrapped as a round-trip
 * document. The headers of its work item table are then matched to field ids through the column
 * map. Each visible mapped column becomes an ExportField with its display name and read-only flag.
 * An unmapped column that is not a new-comments column makes every field non-removable.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel.exporter;

import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExportConfiguration.IExportField;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.internal.exporter.ExportField;
import com.cydevia.alm.tracker.internal.exporter.ExportTemplate;
import com.cydevia.alm.tracker.internal.roundtrip.excel.ColumnMap;
import com.cydevia.alm.tracker.internal.roundtrip.excel.RoundTripSmlDocument;
import com.cydevia.ooxml.sml.SmlDocument;
import com.cydevia.ooxml.sml.SmlTable;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.List;

public class ExcelExportTemplate extends ExportTemplate {

    private final ITrackerService trackerService;
    private final ITestManagementService testService;

    public ExcelExportTemplate(ITrackerService trackerService, ITestManagementService testService, IRepositoryService repositoryService, ILocation location, IContextId contextId) {
        super(repositoryService, location, contextId);
        this.trackerService = trackerService;
        this.testService = testService;
    }

    /**
     * Parses the template content on each call; nothing is kept between calls.
     */
    @Override
    public List<IExportField> getExportFields(IContextId contextId) {
        final SmlDocument smlDocument = SmlDocument.fromInputStream(getContent());
        final RoundTripSmlDocument rtDocument = new RoundTripSmlDocument(smlDocument, trackerService, testService);
        return getExportFieldsInternal(rtDocument, new TypeHelper(), contextId, trackerService.getDataService());
    }

    /**
     * Columns mapped to "_cydevia" are skipped. Hidden mapped columns are left out. A column is
     * read-only when row 1 of that column is locked.
     */
    public static List<IExportField> getExportFieldsInternal(RoundTripSmlDocument rtDocument, TypeHelper typeHelper, IContextId contextId, IDataService dataService) {
        List<IExportField> fields = new ArrayList<IExportField>();
        final ColumnMap columnMap = rtDocument.getColumnMap();
        final SmlTable wiTable = rtDocument.getWorkItemsTable();
        final List<String> headers = wiTable.getColumnHeaders();
        // Becomes true for any column whose header maps to no field and is not a new-comments
        // column, whether that column is hidden or not.
        boolean hasCustomColumn = false;
        for (int i = 0 ; i < headers.size() ; i++) {
            final String header = headers.get(i);
            // Resolves the header text to a field id in the given context; null means the header
            // matches no field.
            String fieldId = columnMap.guessFieldId(header, contextId);
            if ("_cydevia".equals(fieldId)) {
                continue;
            }
            if (fieldId == null) {
                // check if column is a comments column as well
                if (!rtDocument.getPropertiesHandler().isNewCommentsColumn(header)) {
                    hasCustomColumn = true;
                }
            } else {
                if (!wiTable.isColumnHidden(i)) {
                    // The display name is resolved only for columns that will be listed.
                    String fieldName = typeHelper.getFieldName(fieldId, contextId, dataService);
                    boolean readOnly = wiTable.isCellLocked(1, i);
                    fields.add(new ExportField(fieldId, fieldName, readOnly));
                }
            }
        }
        // The cast holds because every entry in the list was built as an ExportField above.
        if (hasCustomColumn) {
            for (IExportField exportField : fields) {
                ((ExportField) exportField).setRemovable(false);
            }
        }
        return fields;
    }
}
