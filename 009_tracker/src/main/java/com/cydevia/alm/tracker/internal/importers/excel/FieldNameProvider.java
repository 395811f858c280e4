/*
 * Resolves a display label for a work item field. A localized label wins if its key exists;
 * otherwise the name of the custom field defined for the project's context and the given type is
 * used; failing both, the field id itself is returned.
 */
package com.cydevia.alm.tracker.internal.importers.excel;

import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.subterra.base.data.model.ICustomField;

public class FieldNameProvider implements IFieldNameProvider {

    @Override
    public String getFieldName(String fieldId, String typeId, ITrackerProject project) {
        String label;
        String labelKey = "field.WorkItem." + fieldId + ".label";
        if (Localization.keyExists(labelKey)) {
            label = Localization.getString(labelKey);
        } else {
            ICustomFieldsService customFieldsSvc = project.getDataSvc().getCustomFieldsService();
            ICustomField customField = customFieldsSvc.getCustomField(fieldId, "WorkItem", project.getContextId(), typeId);
            label = null;
            if (customField != null) {
                label = customField.getName();
            }
            // Covers both a missing custom field and one with a blank name, so this branch then
            // falls back to the raw field id.
            if (ObjectUtils.emptyString(label)) {
                label = fieldId;
            }
        }
        return label;
    }

}
