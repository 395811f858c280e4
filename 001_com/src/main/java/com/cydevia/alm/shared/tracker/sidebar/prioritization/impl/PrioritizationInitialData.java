/*
 * Result of the initial prioritization load, sent over GWT RPC from the service to the client.
 * PrioritizationDataLoader passes data and readOnlyWIs together to the processor's updateData, and
 * gives urisToEnumeration and decorationColors their own processor updates. It also sets the
 * model's allowed keys from allowedFields and hands the key set of data to the caller's callback.
 */
package com.cydevia.alm.shared.tracker.sidebar.prioritization.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PrioritizationInitialData implements Serializable, IsSerializable
{

    private Map<String, String> decorationColors;
    /**
     * Its key set is what the loader reports to its caller as loaded.
     */
    private Map<String, PrioritizationData> data;
    private Map<String, PriorityEnumeration> urisToEnumeration;
    private Map<String, String> allowedFields;
    private StrictListImpl<String> readOnlyWIs;
    
    //gwt-rpc
    public PrioritizationInitialData() {
    }

    public PrioritizationInitialData(@NotNull Map<String, PrioritizationData> data, 
            @NotNull Map<String, PriorityEnumeration> urisToEnumeration, 
            @NotNull Map<String, String> decorationColors,
            @NotNull Map<String, String> allowedFields, 
            @NotNull StrictListImpl<String> readOnlyWIs) {
        // All five collections are stored as passed, without copying.
        this.data = data;
        this.urisToEnumeration = urisToEnumeration;
        this.decorationColors = decorationColors;
        this.allowedFields = allowedFields;
        this.readOnlyWIs = readOnlyWIs;
    }

    @NotNull
    public Map<String, PrioritizationData> getData() {
        return data;
    }

    @NotNull
    public Map<String, PriorityEnumeration> getUrisToEnumeration() {
        return urisToEnumeration;
    }

    @NotNull
    public Map<String, String> getDecorationColors() {
        return decorationColors;
    }
    
    @NotNull
    public Map<String, String> getAllowedFields() {
        return allowedFields;
    }

    public boolean hasReadOnlyWIs() {
        // True when readOnlyWIs holds at least one id.
        return !readOnlyWIs.isEmpty();
    }
    
    @NotNull
    public StrictListImpl<String> getReadOnlyWIs() {
        return readOnlyWIs;
    }
}
