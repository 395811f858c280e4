/*
 * Holds one exported field's id, display name and read-only flag, all fixed at construction. It
 * also carries a removable flag that is true unless changed and a column width that stays 0 until
 * setColumnWidth is called.
 */
package com.cydevia.alm.tracker.internal.exporter;

import com.cydevia.alm.tracker.exporter.IExportConfiguration;

public class ExportField implements IExportConfiguration.IExportField {
    private String fieldId;
    private String fieldName;
    private boolean readOnly;
    /**
     * Fields start out removable; setRemovable(false) pins one in the export.
     */
    private boolean removable = true;
    /**
     * Zero until set, since no constructor argument initializes it.
     */
    private int columnWidth;

    public ExportField(String fieldId, String fieldName, boolean readOnly) {
        this.fieldId = fieldId;
        this.fieldName = fieldName;
        this.readOnly = readOnly;
    }

    @Override
    public String getFieldId() {
        return fieldId;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    @Override
    public boolean isRemovable() {
        return removable;
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }

    @Override
    public int getColumnWidth() {
        return columnWidth;
    }

    @Override
    public String toString() {
        // Only the id and the read-only flag appear; the name, removable flag and width are left
        // out.
        return "ExportField[" + fieldId + ",readonly=" + readOnly + "]";
    }
}
