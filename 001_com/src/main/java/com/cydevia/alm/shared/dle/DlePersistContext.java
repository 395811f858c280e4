/*
 * Carries the state shared by the steps of one document editor save: the save report, the write
 * transaction, the original and updatable documents, and the ignoreServerChanges flag. As the save
 * proceeds, steps record mappings from temporary ids to persistent ids for newly created comments,
 * work items and paragraphs, so later steps can rewrite references to those new objects. An
 * attachments context is created with the context and bound to the current document. The maps
 * start empty and are filled only by callers, and lookups return null for a temporary id that has
 * not been recorded.
 */
package com.cydevia.alm.shared.dle;

import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.document.internal.InternalUpdatableDocument;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.dle.persist.DleSaveReport;
import com.cydevia.alm.shared.rt.attachments.AttachmentsPersistContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Context internally used when saving Document Editor
 */
public final class DlePersistContext {
    @NotNull
    private final DleSaveReport report;
    @NotNull
    private final InternalWriteTransaction transaction;
    @NotNull
    private final InternalDocument originalDocument;
    @NotNull
    private final InternalUpdatableDocument currentDocument;
    private final boolean ignoreServerChanges;

    /**
     * Temporary to persistent comment id, filled by commentCreated; a second put for the same
     * temporary id replaces the earlier mapping.
     */
    private final StrictMap<String, String> newCommentIds = new StrictMapImpl<String, String>();
    /**
     * Temporary to persistent work item id, filled by workItemCreated and also exposed as a whole
     * through getNewWorkItemIds.
     */
    private final StrictMap<String, String> newWorkItemIds = new StrictMapImpl<String, String>();
    /**
     * New paragraph ids mapped to their persistent ids
     */
    private final StrictMap<String, String> newParagraphIds = new StrictMapImpl<String, String>();
    private final AttachmentsPersistContext attachmentsPersistContext;

    public DlePersistContext(@NotNull final DleSaveReport report, @NotNull final InternalWriteTransaction transaction,
            @NotNull final InternalDocument originalDocument, @NotNull final InternalUpdatableDocument currentDocument,
            final boolean ignoreServerChanges) {
        this.report = report;
        this.transaction = transaction;
        this.originalDocument = originalDocument;
        this.currentDocument = currentDocument;
        this.ignoreServerChanges = ignoreServerChanges;
        // One attachments context per save, created once and tied to the updatable document rather
        // than the original.
        attachmentsPersistContext = new AttachmentsPersistContext<>(currentDocument);
    }

    @NotNull
    public DleSaveReport getReport() {
        return report;
    }

    @NotNull
    public InternalWriteTransaction getTransaction() {
        return transaction;
    }

    @NotNull
    public InternalDocument getOriginalDocument() {
        return originalDocument;
    }

    @NotNull
    public InternalUpdatableDocument getCurrentDocument() {
        return currentDocument;
    }

    public boolean isIgnoreServerChanges() {
        return ignoreServerChanges;
    }

    public void commentCreated(@NotNull final String temporaryCommentId, @NotNull final String persistentCommentId) {
        newCommentIds.put(temporaryCommentId, persistentCommentId);
    }

    @Nullable
    public String getPersistentCommentId(@NotNull final String temporaryCommentId) {
        // Null when no comment was recorded under that temporary id during this save.
        return newCommentIds.get(temporaryCommentId);
    }

    public void workItemCreated(@NotNull final String temporaryId, @NotNull final String persistentId) {
        newWorkItemIds.put(temporaryId, persistentId);
    }

    @Nullable
    public String getPersistentWorkItemId(@NotNull final String temporaryId) {
        return newWorkItemIds.get(temporaryId);
    }

    /**
     * Returns the live map rather than a copy, so callers see entries added after the call.
     */
    public StrictMap<String, String> getNewWorkItemIds() {
        return newWorkItemIds;
    }

    @NotNull
    public AttachmentsPersistContext getAttachmentsContext() {
        return attachmentsPersistContext;
    }

    /**
     * There is no paragraph setter; steps put entries directly into this live map.
     */
    @NotNull
    public StrictMap<String, String> getNewParagraphIds() {
        return newParagraphIds;
    }


}
