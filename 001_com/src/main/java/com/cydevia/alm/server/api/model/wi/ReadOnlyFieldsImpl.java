/*
 * Decides which fields of a work item may be edited, using a list of read-only field ids in which
 * "@all" marks every field. The test-steps answer is worked out once, in the constructor.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.shared.api.model.wi.internal.ReadOnlyFields;
import com.cydevia.alm.tracker.internal.TestStepsUtils;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.WorkItemDataProvider;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReadOnlyFieldsImpl implements ReadOnlyFields {
    
    private final List<String> readOnlyFields;
    private final boolean readOnlyTestSteps;
    
    public ReadOnlyFieldsImpl(@NotNull IWorkItem workItem, @NotNull String uiRole) {
        // The read-only list comes from the work item data provider for the given UI role.
        this(workItem, WorkItemDataProvider.getReadOnlyFields(workItem, uiRole, false));
    }
    
    public ReadOnlyFieldsImpl(@NotNull IWorkItem workItem, List<String> readOnlyFields) {
        // For an unresolvable item the list is set to null, so `isFieldEditable` allows every
        // field, while test steps are still reported read-only.
        if (workItem.isUnresolvable()) {
            this.readOnlyFields = null;
            this.readOnlyTestSteps = true;
        } else {
            this.readOnlyFields = readOnlyFields;
            this.readOnlyTestSteps = hasReadOnlyTestSteps(workItem, readOnlyFields);
        }
    }
    
    private boolean hasReadOnlyTestSteps(@NotNull IWorkItem wi, @Nullable List<String> readOnlyFields) {
        if (readOnlyFields == null) {
            // A null list is treated as empty so that the checks below can call `contains` on it.
            readOnlyFields = Collections.emptyList();
        }
        ICustomField cf;
        if (!readOnlyFields.contains("@all") && (cf = TestStepsUtils.getTestStepsCustomField(wi)) != null
                && !readOnlyFields.contains(cf.getId()) && wi.can().modifyKey(cf.getId())) {
            return false;
        }
        return true;
    }
    
    @Override
    public boolean isFieldEditable(@NotNull String fieldId) {
        // With ["title"], "title" is read-only and "status" is editable. A null list makes every
        // field editable.
        if (readOnlyFields != null && (readOnlyFields.contains("@all") || readOnlyFields.contains(fieldId))) {
            return false;
        }
        return true;
    }
    
    @Override
    public boolean hasReadOnlyTestSteps() {
        return readOnlyTestSteps;
    }
    
}
