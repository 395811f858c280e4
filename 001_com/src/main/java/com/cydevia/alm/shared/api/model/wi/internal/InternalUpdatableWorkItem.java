package com.cydevia.alm.shared.api.model.wi.internal;

import com.cydevia.alm.shared.api.model.attachment.internal.InternalUpdatableWithAttachments;
import com.cydevia.alm.shared.api.model.wi.UpdatableWorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemAttachmentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Updatable work item with attachments, which can also be kept in step with an original it was
 * branched from.
 */
public interface InternalUpdatableWorkItem extends InternalWorkItem, UpdatableWorkItem, InternalUpdatableWithAttachments<WorkItemAttachmentReference> {

    /**
     * The setters below accept null values.
     */
    void setTitle(@Nullable String value);

    void setDescriptionHtml(@Nullable String value);

    void setTestStepsHtml(@Nullable String value);

    /**
     * Copies the fields of the original work item, except the ignored ones, into this branched
     * one.
     */
    void updateBranchItemFromOriginalItem(@NotNull WorkItemReference originalWorkItemReference, @NotNull Set<String> ignoreFields);

    /**
     * Works from the original work item's reference; changes this item's attachments and
     * description.
     */
    void copyAtachmentsFromOriginalItemAndUpdateDescription(@NotNull WorkItemReference originalWorkItemReference);

    /**
     * Marks linked work items suspect when the project is configured so.
     */
    void doAutoSuspectIfConfigured();
}
