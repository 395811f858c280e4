/*
 * Serializable holder for one item's priority. It pairs the value loaded from the server with the
 * value being edited, and it also carries the data revision and the field name. Edits go through
 * setCurrentValue, isModified compares the current value with the original, and reset discards the
 * edit.
 */
package com.cydevia.alm.shared.tracker.sidebar.prioritization.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrioritizationData implements Serializable, IsSerializable {
    @Nullable
    private PriorityValue originalValue;
    @Nullable
    private PriorityValue currentValue;
    private String dataRevision;
    private String fieldName;

    /**
     * GWT RPC needs a no-argument constructor; every field stays null until deserialization fills
     * it.
     */
    @SuppressWarnings("unused")
	private PrioritizationData() {
        // for serialization
    }
    
    @SuppressWarnings("null")
	public PrioritizationData(PriorityValue originalValue, @NotNull String dataRevision, @NotNull String fieldName) {
        this.originalValue = originalValue;
        // Both values start equal, so a new instance reports isModified as false.
        this.currentValue = originalValue;
        this.dataRevision = dataRevision;
        this.fieldName = fieldName;
    }

    public String getFieldName()
    {
    	return fieldName;
    }

    public void setFieldName(String fieldName)
    {
    	this.fieldName = fieldName;
    }

    public @Nullable PriorityValue getValue() {
        return currentValue != null ? currentValue : null;
    }
    
    /**
     * Returns this so a caller can chain the update.
     */
    public @NotNull PrioritizationData setCurrentValue(@Nullable PriorityValue currentValue) {
        this.currentValue = currentValue;
        return this;
    }
    
    public boolean isModified() {
        return !JSSharedUtil.areEqual(currentValue, originalValue);
    }
    
    public void reset() {
        currentValue = originalValue;
    }
    
    public @NotNull String getDataRevision() {
        return dataRevision;
    }
}
