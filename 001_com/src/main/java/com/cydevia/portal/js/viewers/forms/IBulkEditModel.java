/*
 * Contract for bulk editing that keeps two boolean states per field ID, checked and checkbox
 * disabled, and notifies registered IBulkListener instances with the field ID whenever either
 * state changes.
 */
package com.cydevia.portal.js.viewers.forms;

import org.jetbrains.annotations.NotNull;

public interface IBulkEditModel {
    
    void setFieldChecked(String fieldID, boolean checked);
    
    boolean isFieldChecked(@NotNull String fieldID);
    
    void setCheckboxDisabled(String fieldID, boolean checked);
    
    boolean isCheckboxDisabled(@NotNull String fieldID);
    
    void addBulkListener(IBulkListener listener);
    
    void removeBulkListener(IBulkListener listener);
    
    public interface IBulkListener {
        
        void fieldCheckedChanged(@NotNull String fieldID);
        
        void checkboxDisabledChanged(@NotNull String fieldID);
    }
}
