// Stand-in for the host OOXML library's round-trip edit settings of a Word export: document lock, the fields
// that may be edited, and fields that are read-only for a work item type and status.
// Text form: "locked=true|editable=title,description|readonly=field:type:status,..."; kept in the docx as the
// custom document property "cydevia.fieldReadOnlySettings".
package com.cydevia.ooxml.internal;

import com.cydevia.ooxml.wml.WmlDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FieldReadOnlySettings {

    private static final String PROPERTY = "cydevia.fieldReadOnlySettings";

    private boolean documentLocked;
    private final Set<String> editableFields = new LinkedHashSet<String>();
    private final Set<String> readOnlyFields = new LinkedHashSet<String>();

    public void setDocumentLocked(boolean documentLocked) {
        this.documentLocked = documentLocked;
    }

    public boolean isDocumentLocked() {
        return documentLocked;
    }

    public void addEditableFields(String... fieldIds) {
        editableFields.addAll(Arrays.asList(fieldIds));
    }

    /** The field is read-only for work items of the type in the status. */
    public void addReadOnlyField(String fieldId, String typeId, String statusId) {
        readOnlyFields.add(fieldId + ":" + typeId + ":" + statusId);
    }

    public List<String> getEditableFields() {
        return new ArrayList<String>(editableFields);
    }

    /** The field is one of the editable ones (whatever type and status). */
    public boolean canBeEditable(String fieldId) {
        return editableFields.contains(fieldId);
    }

    public boolean isFieldEditable(String fieldId, String typeId, String statusId) {
        return canBeEditable(fieldId) && !readOnlyFields.contains(fieldId + ":" + typeId + ":" + statusId);
    }

    public String serialize() {
        return "locked=" + documentLocked + "|editable=" + String.join(",", editableFields) + "|readonly=" + String.join(",", readOnlyFields);
    }

    public void serialize(WmlDocument document) {
        document.setCustomDocumentProperty(PROPERTY, serialize());
    }

    /** Settings from their text form; a text that is not one (e.g. "null") gives unlocked settings without editable fields. */
    public static FieldReadOnlySettings deserialize(String text) {
        FieldReadOnlySettings settings = new FieldReadOnlySettings();
        if (text == null) {
            return settings;
        }
        for (String part : text.split("\\|")) {
            int i = part.indexOf('=');
            if (i < 0) {
                continue;
            }
            String key = part.substring(0, i);
            String value = part.substring(i + 1);
            if ("locked".equals(key)) {
                settings.documentLocked = Boolean.parseBoolean(value);
            } else if ("editable".equals(key) || "readonly".equals(key)) {
                for (String item : value.split(",")) {
                    if (!item.isEmpty()) {
                        ("editable".equals(key) ? settings.editableFields : settings.readOnlyFields).add(item);
                    }
                }
            }
        }
        return settings;
    }

    public static FieldReadOnlySettings deserialize(WmlDocument document) {
        return deserialize(document.getCustomDocumentProperty(PROPERTY));
    }
}
