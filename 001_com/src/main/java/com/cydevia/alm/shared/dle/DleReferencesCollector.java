/*
 * Accumulates, while a document is loading, the ids of referenced comments and the references of
 * external work items. DlePermissions asks isExternalWorkItem about each work item, so external
 * items become read-only and are never put in its not-deletable set. Work item references are
 * stored and queried in current form, so references to different revisions of the same item match.
 */
package com.cydevia.alm.shared.dle;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects external references while loading document from server.
 */
public final class DleReferencesCollector implements IsSerializable, Serializable {
    private static final long serialVersionUID = 3071434008472630576L;

    private StrictHashSet<String> referencedCommentsIds = new StrictHashSet<String>();

    /**
     * Collection of work items references that should not be saved (loaded and then made
     * read-only)
     */
    private StrictHashSet<WorkItemReference> externalWorkItems = new StrictHashSet<WorkItemReference>();

    public void addReferencedCommentId(@NotNull final String commentId) {
        referencedCommentsIds.add(commentId);
    }

    @NotNull
    public StrictHashSet<String> getReferencedCommentsIds() {
        return referencedCommentsIds;
    }

    public void addExternalWorkItem(@NotNull final WorkItemReference reference) {
        // Stores the current form, matching the normalization in isExternalWorkItem.
        externalWorkItems.add(reference.getCurrent());
    }

    public boolean isExternalWorkItem(@Nullable final WorkItemReference reference) {
        // A null reference returns false instead of failing.
        return reference != null && externalWorkItems.contains(reference.getCurrent());

    }
}
