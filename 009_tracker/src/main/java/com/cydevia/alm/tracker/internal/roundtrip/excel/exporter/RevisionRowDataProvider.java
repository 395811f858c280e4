/*
 * Fills one spreadsheet row with the work item values stored in a single revision. The value map
 * is fetched from the export helper once, in the constructor. Each cell then looks up its field by
 * the column header.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel.exporter;

import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.internal.roundtrip.excel.RoundTripSmlDocument;
import com.cydevia.alm.tracker.internal.roundtrip.excel.StyleMap;
import com.cydevia.ooxml.sml.SmlCell;
import com.cydevia.platform.persistence.model.IRevision;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class RevisionRowDataProvider extends AbstractRowDataProvider {
    private IRevision revision;
    /**
     * Maps field id to value, as the export helper returns them for the revision.
     */
    private Map<String, Object> revisionWorkItemValues;
    
    public RevisionRowDataProvider(IRevision revision, int level, RoundTripSmlDocument rtDocument,
            IExportHelper.Options formattingOptions, IExportHelper exportHelper) {
        super(level, rtDocument, formattingOptions, exportHelper);
        this.revision = revision;
        this.revisionWorkItemValues = exportHelper.getRevisionWorkItemValues(revision);
    }
    
    @Override
    public void setCell(SmlCell cell, int tableRowIdx, int tableColumnIdx, String header) {
        // Columns with no mapped field are left untouched, style included.
        String field = columnMap.getMappedFieldId(header);
        if (field != null) {
            Object value;
            // For the "_cydevia" column the value is a slash followed by the revision name, for
            // example "/1234".
            if (field.equals("_cydevia")) {
                value = "/" + revision.getName();
            } else {
                value = revisionWorkItemValues.get(field);
            }

            StyleMap.StyleKey styleKey = new StyleMap.StyleKey(header).secondary(isSecondaryStyle());
            if (value != null) {
                setCellValue(cell, value, field, styleKey);
            } else {
                // A missing value clears the cell; the style is still applied below.
                cell.clear();
            }
            
            // Indentation must be set on the key before the style is looked up from it.
            handleIndentation(tableColumnIdx, styleKey);
            setCellStyle(cell, styleKey);
        }
    }
    
    /**
     * Only the created field is written as a date. Every other value, including the _cydevia
     * string, becomes the formatter's string for the revision.
     */
    private void setCellValue(SmlCell cell, Object value, String field, @NotNull StyleMap.StyleKey styleKey) {
        if ("created".equals(field)) {
            setDateValue(cell, value, styleKey);
        } else {
            cell.setString(formatter.format(value, revision, field));
        }
    }
}
