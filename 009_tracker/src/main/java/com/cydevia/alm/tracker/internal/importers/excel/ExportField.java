/*
 * Represents an export column as a field id plus an optional subfield id, and converts it to and
 * from a single string joined by a dot. fromString splits at the first dot, so "steps.action"
 * yields field "steps" with subfield "action", and asString rebuilds the same text; a null
 * subfield marks a plain field.
 */
package com.cydevia.alm.tracker.internal.importers.excel;

import com.cydevia.core.util.ObjectUtils;

public class ExportField {
    
    private static final char SEPARATOR = '.';

    private String fieldId;
    private String subfieldId;

    public ExportField(String fieldId, String subfieldId) {
        this.fieldId = fieldId;
        this.subfieldId = subfieldId;
    }
    
    public String getFieldId() {
        return fieldId;
    }

    /**
     * Any non-null subfield counts, including one parsed from text that ends with the separator.
     */
    public boolean isTestStepField() {
        return subfieldId != null;
    }

    public String getSubfieldId() {
        return subfieldId;
    }
    
    public String asString() {
        if (isTestStepField()) {
            return new StringBuilder(String.valueOf(fieldId)).append(SEPARATOR).append(subfieldId).toString();
        }
        return fieldId;
    }
    
    public static ExportField fromString(String fieldString) {
        String fieldId;
        String testStepColumnId;
        // Only the first separator splits, so "a.b.c" gives field "a" and subfield "b.c".
        int sepIndex = fieldString.indexOf(SEPARATOR);
        if (sepIndex >= 0) {
            fieldId = fieldString.substring(0, sepIndex);
            testStepColumnId = fieldString.substring(sepIndex + 1);
        } else {
            fieldId = fieldString;
            testStepColumnId = null;
        }
        // Rejects text with nothing before the separator, such as ".x", as well as empty text.
        if (ObjectUtils.emptyString(fieldId)) {
            throw new IllegalArgumentException("fieldString has unexpected format: " + fieldString);
        }
        return new ExportField(fieldId, testStepColumnId);
    }
}
