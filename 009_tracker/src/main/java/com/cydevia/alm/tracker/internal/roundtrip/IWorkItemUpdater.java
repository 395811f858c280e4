/*
 * Contract for writing data from a round-tripped document back into work items. The setters
 * configure conflict handling, which fields may be written and how raw values are converted;
 * update then applies one item's data and describes the outcome in an IUpdateInfo.
 */
package com.cydevia.alm.tracker.internal.roundtrip;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IWorkItemUpdater {

    void setOverwriteConflicts(boolean overwriteConflicts);

    void setEditableFields(IEditableFields editableFields);

    void setValueConverter(IWorkItemValueConverter valueConverter);

    /**
     * Declared to throw ConflictRoundTripException; otherwise the returned info separates updated,
     * conflicted and skipped fields.
     */
    IUpdateInfo update(IWorkItemData data) throws ConflictRoundTripException;

    public interface IUpdateInfo {
        @Nullable
        IWorkItem getWorkItem();

        @Nullable
        IWorkItem getOldWorkItem();

        Set<String> getUpdatedFields();

        Set<String> getConflictedFields();

        @NotNull
        Set<String> getSkippedFields();

        @NotNull
        String getSkippedFieldsMessage();

        boolean isCommentAdded();

        boolean isUpdate();

        boolean isCreate();
    }

    public interface IEditableFields {
        boolean isEditable(String fieldId, IWorkItem workItem);
    }

    /**
     * Source data for one work item: its identity, module and revision, the raw value of each
     * field, and an optional value mapping per field.
     */
    public interface IWorkItemData {
        String getId();

        String getProjectId();

        IModule getModule();

        String getRevision();

        Set<String> getFieldIds();

        Object getValue(String fieldId);

        Map<String, String> getValueMapping(String fieldId);

        boolean isSplitValues();
    }
}
