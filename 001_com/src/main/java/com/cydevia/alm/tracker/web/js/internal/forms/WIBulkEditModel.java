/*
 * Tracks which work item fields are checked for a bulk edit and which checkboxes are disabled,
 * notifying IBulkListeners whenever either state flips. A listener on the WorkItemModel ties the
 * two sets to it: data changes check a field when it is modified, while required and read-only
 * changes lock or unlock checkboxes. Unchecking a field reverts its changes in the model.
 * Replacing the model clears both sets with events and then disables checkboxes for read-only
 * fields.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.viewers.forms.IBulkEditModel;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WIBulkEditModel implements IBulkEditModel {
    
    private WorkItemModel model;
    private Set<String> checkedFields = new HashSet<String>();
    private Set<String> disabledFields = new HashSet<String>();
    
    private List<IBulkListener> listeners = new ArrayList<IBulkListener>();
    private FormModel.Listener listener;
    
    public WIBulkEditModel(WorkItemModel model) {
        // The listener must exist before setModel attaches it to the model.
        createListener();
        setModel(model);
    }
    
    private void createListener() {
        listener = new FormModel.Listener() {
            
            public void allowedValuesChanged(String fieldId) {
            }
            
            public void dataChanged(String fieldId) {
                WIBulkEditModel.this.handleDataChanged(fieldId);
            }
            
            public void oldDataChanged(String fieldId) {
                WIBulkEditModel.this.handleDataChanged(fieldId);
            }
            
            public void readOnlyChanged(String fieldId) {
                WIBulkEditModel.this.handleRequiredAnReadOnlyChange(fieldId);
            }
            
            public void requiredChanged(String fieldId) {
                WIBulkEditModel.this.handleRequiredAnReadOnlyChange(fieldId);
            }
            
            public void fieldModelRequested(String fieldId) {
            }
        };
    }
    
    /**
     * Required and editable: checked and locked. Required and read-only, or just read-only:
     * unchecked and locked. Otherwise the checkbox is unlocked and its checked state is left
     * alone.
     */
    private void handleRequiredAnReadOnlyChange(String fieldId) {
        JSEditorModel fieldModel = model.getFieldModel(fieldId);
        if (fieldModel.isRequired()) {
            setFieldChecked(fieldId, !fieldModel.isReadOnly());
            setCheckboxDisabled(fieldId, true);
        } else if (fieldModel.isReadOnly()) {
            setFieldChecked(fieldId, false);
            setCheckboxDisabled(fieldId, true);
        } else {
            setCheckboxDisabled(fieldId, false);
        }
    }
    
    protected void handleDataChanged(String fieldId) {
        JSEditorModel fieldModel = model.getFieldModel(fieldId);
        // Editing a value checks the field; a field no longer modified is unchecked, which also
        // calls revertChanges on it.
        setFieldChecked(fieldId, fieldModel.isModified());
    }
    
    public void setModel(WorkItemModel model) {
        if (this.model != null) {
            // Detach first so events from the old model stop; revert fires a checked event per
            // field, then each disabled field is cleared with its own event.
            this.model.removeListener(listener);
            revert();
            Set<String> oldDisabledFields = disabledFields;
            disabledFields = new HashSet<String>();
            for (String fieldId : oldDisabledFields) {
                fireDisabledChanged(fieldId);
            }
        }
        this.model = model;
        if (this.model != null) {
            // Only read-only is checked here; required fields are locked only when a required
            // event arrives later.
            for (String fieldId : model.getFieldIds()) {
                JSEditorModel fieldModel = model.getFieldModel(fieldId);
                setCheckboxDisabled(fieldId, fieldModel.isReadOnly());
            }
            model.addListener(listener);
        }
    }
    
    public void setFieldChecked(String fieldId, boolean checked) {
        // XOR is true only on a real flip, e.g. already checked with checked true gives false and
        // fires nothing.
        boolean changed = isFieldChecked(fieldId) ^ checked;
        if (checked) {
            checkedFields.add(fieldId);
        } else {
            checkedFields.remove(fieldId);
        }
        
        if (changed) {
            this.fireCheckedChanged(fieldId);
            // Unchecking reverts the field's edits, so this needs a non-null model.
            if (!checked) {
                model.getFieldModel(fieldId).revertChanges();
            }
        }
    }
    
    public boolean isFieldChecked(String fieldId) {
        return checkedFields.contains(fieldId);
    }
    
    public boolean isSomeFieldChecked() {
        return !checkedFields.isEmpty();
    }
    
    public Set<String> getCheckedFields() {
        // Returns the live set, not a copy.
        return checkedFields;
    }
    
    public void setCheckboxDisabled(String fieldId, boolean disabled) {
        boolean changed = isCheckboxDisabled(fieldId) ^ disabled;
        if (disabled) {
            disabledFields.add(fieldId);
        } else {
            disabledFields.remove(fieldId);
        }
        if (changed) {
            fireDisabledChanged(fieldId);
        }
    }
    
    public boolean isCheckboxDisabled(String fieldId) {
        return disabledFields.contains(fieldId);
    }
    
    public void addBulkListener(IBulkListener listener) {
        listeners.add(listener);
    }
    
    public void removeBulkListener(IBulkListener listener) {
        listeners.remove(listener);
    }
    
    private void fireCheckedChanged(String fieldId) {
        for (IBulkListener listener : listeners) {
            listener.fieldCheckedChanged(fieldId);
        }
    }
    
    private void fireDisabledChanged(String fieldId) {
        for (IBulkListener listener : listeners) {
            listener.checkboxDisabledChanged(fieldId);
        }
    }
    
    public void revert() {
        // Swapping in a new set before firing lets listeners see every field as unchecked; field
        // models are not reverted here.
        Set<String> oldCheckedFields = checkedFields;
        checkedFields = new HashSet<String>();
        for (String fieldId : oldCheckedFields) {
            fireCheckedChanged(fieldId);
        }
    }
    
    public List<String> checkRequiredFields() {
        // Null when no model is set, otherwise the model's result for the checked fields.
        List<String> result = null;
        if (model != null) {
            result = model.checkRequiredFields(getCheckedFields());
        }
        return result;
    }
}
