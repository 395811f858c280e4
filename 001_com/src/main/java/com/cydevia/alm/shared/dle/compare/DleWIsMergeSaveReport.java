/*
 * Carries the result of a merge save attempt between client and server, serialisable through GWT
 * RPC and Java serialisation: the conflicting revision found on each side, the user's overwrite
 * confirmations, document labels and references, and lists of work items whose actions were not
 * fully executed. A new report may keep the report from the previous attempt, but only if that one
 * had a conflict, and only one level deep. canPersist compares the current conflicts with the
 * previous report's revisions and overwrite flags to decide whether the save may go ahead.
 */
package com.cydevia.alm.shared.dle.compare;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleWIsMergeSaveReport implements IsSerializable, Serializable {

    /**
     * Report from the previous attempt, kept only when that attempt had a conflict; its own
     * previous is cleared, so the chain is at most one level deep.
     */
    private DleWIsMergeSaveReport previous;

    /**
     * A non-null value means a concurrent revision of that side's document was found.
     */
    @Nullable String leftConflictingRevision;
    @Nullable String rightConflictingRevision;
    /**
     * The user's confirmation to overwrite each side, written by the save dialog before the
     * request is sent again.
     */
    boolean overwriteLeft;
    boolean overwriteRight;

    @Nullable String leftDocumentLabelHtml;
    @Nullable String rightDocumentLabelHtml;

    @Nullable DocumentReference beforeSaveLeftDocumentReference;
    @Nullable DocumentReference beforeSaveRightDocumentReference;
    @Nullable DocumentReference afterSaveLeftDocumentReference;
    @Nullable DocumentReference afterSaveRightDocumentReference;

    public int notExecutedActionsCount;
    public @NotNull StrictList<WorkItemReference> workItemsForNotExecutedActions = new StrictListImpl<>();
    public @NotNull StrictList<WorkItemReference> workItemsForNotAllFieldsMergeActions = new StrictListImpl<>();

    // Constructor required by serializable interface, should not be used
    @SuppressWarnings("unused")
    private DleWIsMergeSaveReport() {
    }

    public DleWIsMergeSaveReport(@Nullable DleWIsMergeSaveReport previous) {
        // A previous report without any conflict is dropped, so hadConflict, wasLeftOverwritten
        // and wasRightOverwritten all return false for this report.
        if (previous != null && (previous.leftConflictingRevision != null || previous.rightConflictingRevision != null)) {
            this.previous = previous;
            // Clearing the grandparent keeps the serialised chain from growing with each retry.
            this.previous.previous = null;
        }
    }

    public void setConflictingRevision(@Nullable String newConflictingRevision, boolean toRight) {
        if (toRight) {
            rightConflictingRevision = newConflictingRevision;
        } else {
            leftConflictingRevision = newConflictingRevision;
        }
    }

    public void setDocumentLabelHtml(@NotNull String newDocumentLabelHtml, boolean toRight) {
        if (toRight) {
            rightDocumentLabelHtml = newDocumentLabelHtml;
        } else {
            leftDocumentLabelHtml = newDocumentLabelHtml;
        }
    }

    /**
     * Without a previous report, saving is allowed only when neither side has a conflict. With
     * one, any new or changed conflict blocks it; otherwise one confirmed side is enough. Example:
     * previous left "r5" with overwriteLeft true, now left "r5" and right null: no additional
     * changes, and canPersist(false) is true.
     */
    public boolean canPersist() {
        if (this.previous == null) {
            return leftConflictingRevision == null && rightConflictingRevision == null;
        } else if (additionalChangesAfterPreviousReview(false) || additionalChangesAfterPreviousReview(true)) {
            return false;
        } else {
            return canPersist(false) || canPersist(true);
        }
    }

    /**
     * Reads previous whenever that side has a conflicting revision, so callers must ensure
     * previous is set in that case; canPersist() calls this only when previous is non-null.
     */
    public boolean canPersist(boolean toRight) {
        if (toRight) {
            // Overwrite for right document has to be confirmed if there was a conflict.
            return rightConflictingRevision == null || previous.overwriteRight;
        } else {
            // Overwrite for left document has to be confirmed if there was a conflict.
            return leftConflictingRevision == null || previous.overwriteLeft;
        }
    }

    /**
     * True when this side has a conflict that the previous review did not cover: either there was
     * none there before, or the overwrite was confirmed but the revision has since changed.
     * Example: previous "r5" not confirmed, current "r7" gives false, and canPersist(false) is
     * still false because overwriteLeft is false.
     */
    private boolean additionalChangesAfterPreviousReview(boolean toRight) {
        String currentConflictingRevision = toRight ? rightConflictingRevision : leftConflictingRevision;
        if (currentConflictingRevision == null) {
            return false;
        }
        String previousConflictingRevision = toRight ? previous.rightConflictingRevision : previous.leftConflictingRevision;
        if (previousConflictingRevision == null) {
            return true;
        }
        @SuppressWarnings("RedundantIfStatement")
        boolean previousOverwriteDocument = toRight ? previous.overwriteRight : previous.overwriteLeft;
        if (previousOverwriteDocument && !currentConflictingRevision.equals(previousConflictingRevision)) {
            return true;
        }
        return false;
    }

    // This doesn't try to find out whether or not there are additional changes inside the concurrent changes.
    // Instead it just checks whether the right revision has changed after the previous review. This leads
    // to the drawback that the review screen will be shown again if no changes were made inside the right concurrent
    // changes.
    public boolean additionalChangesAfterPreviousReview() {
        // Without a previous report nothing counts as changed after a review.
        return previous != null && (additionalChangesAfterPreviousReview(false) || additionalChangesAfterPreviousReview(true));
    }

    int notAllFieldsMergedWorkItemsCount() {
        return workItemsForNotAllFieldsMergeActions.size();
    }

    public boolean hadConflict() {
        // Refers to the previous attempt's conflicts, not this report's own revisions.
        return previous != null && (previous.leftConflictingRevision != null || previous.rightConflictingRevision != null);
    }

    public boolean wasLeftOverwritten() {
        return previous != null && previous.overwriteLeft;
    }

    public boolean wasRightOverwritten() {
        return previous != null && previous.overwriteRight;
    }

}
