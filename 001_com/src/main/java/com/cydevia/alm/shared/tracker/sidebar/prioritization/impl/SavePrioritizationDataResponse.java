/*
 * Result of saving prioritization data. It carries the saved data keyed by string, the ids that
 * conflicted and the readOnlyWIs list, and the has-methods report whether either list is
 * non-empty. All three are passed in together, and the getters return those same instances.
 */
package com.cydevia.alm.shared.tracker.sidebar.prioritization.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SavePrioritizationDataResponse implements IsSerializable, Serializable {

    private Map<String, PrioritizationData> data;
    private ImmutableStrictList<String> conflictIds;
    private StrictListImpl<String> readOnlyWIs;

    /**
     * No-argument constructor for the serialization frameworks. It leaves every field null, so the
     * getters and has-methods rely on deserialization filling them.
     */
    @SuppressWarnings({"UnusedDeclaration", "unused"})
    private SavePrioritizationDataResponse() {}

    public SavePrioritizationDataResponse(@NotNull Map<String, PrioritizationData> data,
                                          @NotNull StrictListImpl<String> readOnlyWIs,
                                          @NotNull ImmutableStrictList<String> conflictIds) {
        this.data = data;
        this.readOnlyWIs = readOnlyWIs;
        this.conflictIds = conflictIds;
    }

    @NotNull
    public Map<String, PrioritizationData> getData() {
        return data;
    }

    @NotNull
    public ImmutableStrictList<String> getConflictIds() {
        return conflictIds;
    }

    public boolean hasConflicts() {
        return !conflictIds.isEmpty();
    }

    public boolean hasReadOnlyWIs() {
        return !readOnlyWIs.isEmpty();
    }

    @NotNull
    public StrictListImpl<String> getReadOnlyWIs() {
        return readOnlyWIs;
    }
}
