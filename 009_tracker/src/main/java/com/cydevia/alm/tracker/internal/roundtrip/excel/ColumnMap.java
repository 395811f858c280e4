/*
 * Maps spreadsheet column headers to work item field ids. The constructor loads header/field pairs
 * from the "ColumnMap" table into originalColumnMap and copies them into columnMap. Headers not
 * yet mapped are resolved by matching built-in field labels, then custom field names, ignoring
 * case. save writes only the pairs that are new or differ from those loaded, then hides the
 * external data sheet.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel;

import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.ooxml.sml.SmlCell;
import com.cydevia.ooxml.sml.SmlCellReference;
import com.cydevia.ooxml.sml.SmlDocument;
import com.cydevia.ooxml.sml.SmlSheet;
import com.cydevia.ooxml.sml.SmlTable;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColumnMap {

    private IDataService dataService;

    private ICustomFieldsService customFieldsService;
    /**
     * Cache keyed first by work item type id (null when the item has no type), then by header. It
     * also stores null results, so a failed lookup is not repeated.
     */
    private Map<String, Map<String, String>> fieldsMaps = new HashMap<String, Map<String, String>>();

    private Map<String, String> columnMap = new HashMap<String, String>();
    /**
     * Snapshot of the pairs as loaded; save compares against it to skip rows that are already
     * present.
     */
    private Map<String, String> originalColumnMap = new HashMap<String, String>();

    private RoundTripSmlDocument rtDocument;

    private static final int COLUMN_IDX = 0;
    private static final int FIELD_IDX = 1;

    public ColumnMap(RoundTripSmlDocument rtDocument, IDataService dataService) {
        this.rtDocument = rtDocument;
        SmlTable table = rtDocument.getSmlDocument().getTable("ColumnMap");
        if (table != null) {
            for (SmlTable.IRowData row : table.getDataRows()) {
                SmlCell columnCell = row.getCell(COLUMN_IDX);
                String header = columnCell != null ? columnCell.getString() : null;
                // Empty strings become null, so a row with an empty field loads as an explicitly
                // unmapped header.
                header = !ObjectUtils.emptyString(header) ? header : null;

                SmlCell fieldCell = row.getCell(FIELD_IDX);
                String field = fieldCell != null ? fieldCell.getString() : null;
                field = !ObjectUtils.emptyString(field) ? field : null;

                originalColumnMap.put(header, field);
            }
        }
        columnMap.putAll(originalColumnMap);

        this.dataService = dataService;
        this.customFieldsService = dataService.getCustomFieldsService();
    }

    /**
     * Linear scan; fieldId must not be null. If several headers map to the same field, which one
     * is returned depends on HashMap iteration order.
     */
    public String getHeader(String fieldId) {
        for (Map.Entry<String, String> entry : columnMap.entrySet()) {
            if (fieldId.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public String getMappedFieldId(String header) {
        // "_cydevia" is always mapped to itself, whatever the table says.
        if ("_cydevia".equals(header)) {
            return "_cydevia";
        }
        return columnMap.get(header);
    }

    public void addMapping(String header, String fieldId) {
        columnMap.put(header, fieldId);

    }

    public String getFieldId(String header, IWorkItem workItem) {

        if ("_cydevia".equals(header)) {
            return "_cydevia";
        }

        // A header present with a null value counts as deliberately unmapped and returns null,
        // without a label lookup.
        if (columnMap.containsKey(header)) {
            String fieldId = columnMap.get(header);
            if (ObjectUtils.emptyString(fieldId)) {
                return null;
            } else if ("_cydevia".equals(fieldId)) {
                return "_cydevia";
            } else {
                return fieldId;
            }
        }

        ITypeOpt type = workItem.getType();
        String typeId = type != null ? type.getId() : null;
        Map<String, String> fieldsMap = fieldsMaps.get(typeId);
        if (fieldsMap == null) {
            fieldsMap = new HashMap<String, String>();
            fieldsMaps.put(typeId, fieldsMap);
        }
        if (!fieldsMap.containsKey(header)) {
            String fieldId = getFieldIdInternal(header, workItem);
            fieldsMap.put(header, fieldId);
            // A successful lookup is also added to columnMap, so getMappedFieldId and save see it
            // afterwards.
            if (fieldId != null) {
                columnMap.put(header, fieldId);
            }
        }
        return fieldsMap.get(header);
    }

    private String getFieldIdInternal(String fieldName, IWorkItem workItem) {
        return getFieldIdInternal(fieldName, workItem.getType(), workItem.getContextId());
    }

    /**
     * Built-in fields are tried first, and the first key whose label matches wins. For example,
     * header "priority" matches label "Priority". After that, custom fields for the type and those
     * defined without a type are tried, using the id when a field has no name.
     */
    private String getFieldIdInternal(String fieldName, ITypeOpt type, IContextId contextId) {
        //field names
        IPrototype proto = dataService.getPrototype("WorkItem");
        Collection<String> fieldIds = proto.getKeyNames();
        for (String fieldId : fieldIds) {
            if (TypeHelper.getFieldLabel("WorkItem", fieldId).equalsIgnoreCase(fieldName)) {
                return fieldId;
            }
        }

        //custom fields
        List<ICustomField> customFields = customFieldsService.getDefinedCustomFields(proto.getName(), contextId, type);
        if (type != null) {
            //there can be custom fields whose type is not currently set
            customFields.addAll(customFieldsService.getDefinedCustomFields(proto.getName(), contextId, null));
        }

        for (ICustomField customField : customFields) {
            String label = customField.getName();
            if (label == null) {
                label = customField.getId();
            }
            if (label.equalsIgnoreCase(fieldName)) {
                return customField.getId();
            }
        }
        return null;
    }

    /**
     * Rows are appended to the table and existing rows are kept. An entry is skipped only when its
     * key was loaded with an equal value, comparing nulls as equal.
     */
    public void save() {
        SmlTable smlTable = rtDocument.getSmlDocument().getTable("ColumnMap");
        if (smlTable == null) {
            smlTable = createSmlTable();
        }
        ensureMappingForTargetProject();

        for (final Map.Entry<String, String> entry : columnMap.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            if (originalColumnMap.containsKey(key) && ObjectUtils.equalsWithNull(value, originalColumnMap.get(key))) {
                continue;
            }
            smlTable.addRow(new SmlTable.IRowDataProvider() {

                @Override
                public void setCell(SmlCell cell, int tableRowIdx, int tableColumnIdx, String header) {
                    if (tableColumnIdx == COLUMN_IDX) {
                        cell.setString(key);
                    } else {
                        cell.setString(value);
                    }
                }

                @Override
                public void finishRow() {
                    // no op
                }
            });
        }
        hideDataSheet();
    }

    /**
     * Every header of the work items table gets a mapping when one can be resolved in the
     * project's context; headers that cannot be resolved are left as they are.
     */
    private void ensureMappingForTargetProject() {
        ITrackerProject project = rtDocument.getInternalPropertiesHandler().getProject();
        if (project != null) {
            List<String> headers = rtDocument.getWorkItemsTable().getColumnHeaders();
            for (String header : headers) {
                String fieldId = guessFieldId(header, project.getContextId());
                if (fieldId != null) {
                    columnMap.put(header, fieldId);
                }
            }
        }

    }

    private void hideDataSheet() {
        SmlSheet dataSheet = rtDocument.getOrCreateExternalDataSheet();
        dataSheet.setHidden();
    }

    private SmlTable createSmlTable() {
        SmlSheet dataSheet = rtDocument.getOrCreateExternalDataSheet();
        List<String> headers = Arrays.asList("Column", "Field");
        // The table occupies rows 0–1 and columns 0–1 of the external data sheet.
        SmlCellReference start = SmlCellReference.get(0, COLUMN_IDX);
        SmlCellReference end = SmlCellReference.get(1, headers.size() - 1);
        SmlDocument smlDocument = rtDocument.getSmlDocument();
        return smlDocument.createTable(dataSheet, "ColumnMap", start, end, headers);
    }

    /**
     * Unlike getFieldId, this checks columnMap before "_cydevia", tries each work item type of the
     * context in turn, and caches nothing; the first type that yields a match decides.
     */
    public String guessFieldId(String header, IContextId contextId) {
        if (columnMap.containsKey(header)) {
            return columnMap.get(header);
        }

        if ("_cydevia".equals(header)) {
            return "_cydevia";
        }

        List<ITypeOpt> types = TypeHelper.getWorkItemTypes(contextId, dataService, true);
        for (ITypeOpt type : types) {
            String fieldId = getFieldIdInternal(header, type, contextId);
            if (fieldId != null) {
                return fieldId;
            }
        }
        return null;
    }
}
