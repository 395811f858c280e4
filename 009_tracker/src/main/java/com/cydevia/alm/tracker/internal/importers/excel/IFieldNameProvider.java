/*
 * Contract for turning a field id into a label for a given work item type and project.
 */
package com.cydevia.alm.tracker.internal.importers.excel;

import com.cydevia.alm.tracker.model.ITrackerProject;

public interface IFieldNameProvider {
    
    public String getFieldName(String fieldId, String typeId, ITrackerProject project);

}
