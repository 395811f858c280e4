/*
 * Carries a two-document merge from the UI to the server and back. collectSelectedActions sorts
 * each node's chosen action into a to-left or to-right list. persist then checks each side for a
 * revision newer than the one the merge started from, and renders both document labels into the
 * report. It applies the actions only if the report still allows persisting. loadAfterPersist
 * records before and after references for the sides that were saved, and receivedBack on the UI
 * side opens either the report dialog or the result dialog, depending on the same report.
 */
package com.cydevia.alm.shared.dle.compare;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedAndLoadedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.DocumentRenderer;
import com.cydevia.alm.shared.api.model.document.internal.InternalUpdatableDocument;
import com.cydevia.alm.shared.api.model.revision.Revision;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared object that is persisted on the server
 */
public class DleWIsMergeSaveRequest implements CanBePersistedAndLoadedOnServer {
    /**
     * The requestedRevision of each reference is the base that checkConflicts compares with the
     * document's current revision; the reference is also the document the actions are applied to.
     */
    DocumentReference leftReference;
    DocumentReference rightReference;

    /**
     * collected in UI to be persisted on the server
     */
    private @NotNull StrictList<DleWIsMergeAction> toLeftActions = new StrictListImpl<>();
    /**
     * Both lists start empty, so the counts and the isEmpty checks in persist and loadAfterPersist
     * work even if nothing was collected.
     */
    private @NotNull StrictList<DleWIsMergeAction> toRightActions = new StrictListImpl<>();

    /**
     * Handed to the action executer; executeActions pairs them with the sides crosswise.
     */
    private StrictList<String> leftMergedPartsOrder;
    private StrictList<String> rightMergedPartsOrder;

    //place to accumulate the report
    @NotNull DleWIsMergeSaveReport report = new DleWIsMergeSaveReport(null);

    public DleWIsMergeSaveRequest(@NotNull DocumentReference leftReference, @NotNull DocumentReference rightReference,
                                  @NotNull StrictList<String> leftMergedPartsOrder, @NotNull StrictList<String> rightMergedPartsOrder)
    {
        this.leftReference = leftReference;
        this.rightReference = rightReference;
        this.leftMergedPartsOrder = leftMergedPartsOrder;
        this.rightMergedPartsOrder = rightMergedPartsOrder;
    }

    @SuppressWarnings("unused")
    private DleWIsMergeSaveRequest() {}

    /**
     * Nodes with no selected action are skipped. The selectedActionIsToRight flag picks the list.
     * A second call appends again, so passing the same nodes twice queues their actions twice.
     */
    void collectSelectedActions(@NotNull Iterable<DleWIsMergeNode> mergeNodes) {
        for (DleWIsMergeNode node : mergeNodes) {
            DleWIsMergeAction action = node.getSelectedAction();
            if (action != null) {
                if (node.selectedActionIsToRight) {
                    toRightActions.add(action);
                } else {
                    toLeftActions.add(action);
                }
            }
        }
    }

    int toLeftActionsCount() {
        return toLeftActions.size();
    }

    int toRightActionsCount() {
        return toRightActions.size();
    }

    @Override @GwtIncompatible
    public void persist(@NotNull InternalWriteTransaction transaction) {
        // The object name is the two references joined by ";", for example "left;right", and
        // labels the RPC operation.
        String objectName = StringUtils.join(";", leftReference.toString(), rightReference.toString());
        transaction.utils().rpcDetails().setOperationName("Save Merged Documents").setObjectName(objectName);

        // Each persist works on a new report built from the previous one, so results are not added
        // onto an old report object.
        report = new DleWIsMergeSaveReport(report); //start with a fresh report based on the previous one

        // Both sides are checked before any action runs, so a conflict on either side is known
        // before any document is changed.
        checkConflicts(transaction, false);
        checkConflicts(transaction, true);
        //we want to enrich the report for all cases (even already failed)
        report.setDocumentLabelHtml(renderLabel(leftReference, transaction), false);
        report.setDocumentLabelHtml(renderLabel(rightReference, transaction), true);
        // canPersist() covers the whole report, while executeActions asks canPersist(right) again
        // for its own side.
        if (report.canPersist()) { //no reason to execute actions if there was already a conflict
            executeActions(transaction, false);
            executeActions(transaction, true);
        }
    }

    @Override @GwtIncompatible
    public void loadAfterPersist(@NotNull InternalReadOnlyTransaction transaction) {
        // A side's references are recorded only if that side had actions and either there was no
        // conflict at all or that side was overwritten anyway.
        if (!toLeftActions.isEmpty() && (!report.hadConflict() || report.wasLeftOverwritten())) {
            report.afterSaveLeftDocumentReference = leftReference.getCurrent(transaction).getReference();
            report.beforeSaveLeftDocumentReference = previousReference(leftReference, transaction);
        }
        if (!toRightActions.isEmpty() && (!report.hadConflict() || report.wasRightOverwritten())) {
            report.afterSaveRightDocumentReference = rightReference.getCurrent(transaction).getReference();
            report.beforeSaveRightDocumentReference = previousReference(rightReference, transaction);
        }
    }

    @GwtIncompatible
    private @NotNull DocumentReference previousReference(@NotNull DocumentReference reference, @NotNull InternalReadOnlyTransaction transaction) {
        // If the document has an actual revision, it is looked up in the "default" repository and
        // a reference is built to the revision just before it, with that id passed for both
        // revision arguments; otherwise the reference is returned unchanged.
        String actualRevisionId = reference.getCurrent(transaction).getReference().actualRevision();
        if (actualRevisionId != null) {
            Revision actualRevision = transaction.revisions().getBy().repository("default").id(actualRevisionId);
            Revision previousRevision = actualRevision.previousRevision();
            actualRevisionId = previousRevision.fields().id().get();
            return new DocumentReference(reference.spaceReference(), reference.name(), actualRevisionId, actualRevisionId);
        }
        return reference;
    }
    
    @GwtIncompatible
    private void checkConflicts(@NotNull ReadOnlyTransaction transaction, boolean right) {
        // A side with no actions is not saved, so it cannot conflict.
        if (actions(right).isEmpty()) {
            return;
        }
        DocumentReference reference = reference(right);
        DocumentReference currentReference = reference.getCurrent(transaction).getReference();
        String currentRevision = currentReference.actualRevision();
        String baseRevision = reference.requestedRevision();
        // A result above zero means the document's current revision is later than the base the
        // merge was made against. Example: base r10, current r12, so the conflicting revision r12
        // is stored for that side.
        Comparator<String> comparator = transaction.revisions().comparator(null);
        int result = comparator.compare(currentRevision, baseRevision);
        if (result > 0) {
            report.setConflictingRevision(currentRevision, right);
        }
    }

    /**
     * Icons and revision icons are switched off, so the report label is plain document HTML for
     * GWT.
     */
    private @NotNull String renderLabel(@NotNull DocumentReference reference, @NotNull InternalWriteTransaction transaction) {
        DocumentRenderer documentRenderer = reference.get(transaction).render();
        documentRenderer = documentRenderer.withIcon(false);
        documentRenderer = documentRenderer.withRevisionIcon(false);
        return documentRenderer.htmlFor().gwt();
    }

    @GwtIncompatible
    private void executeActions(@NotNull InternalWriteTransaction transaction, boolean right) {
        if (!report.canPersist(right)) {
            return;
        }
        StrictList<DleWIsMergeAction> actions = actions(right);
        if (actions.isEmpty()) {
            return;
        }
        DocumentReference reference = reference(right);
        // For the right document the executer gets leftMergedPartsOrder as its order and
        // rightMergedPartsOrder as the other one; for the left document it is the reverse.
        StrictList<String> mergedPartsOrder = right ? leftMergedPartsOrder : rightMergedPartsOrder;
        StrictList<String> theOtherMergedPartsOrder = right ? rightMergedPartsOrder : leftMergedPartsOrder;

        // An updatable copy from the write transaction, so the changes land in this transaction.
        InternalUpdatableDocument document = (InternalUpdatableDocument) reference.getUpdatable(transaction);
        DleWIsMergeActionExecuter executer = new DleWIsMergeActionExecuter(document, createFieldRichTextRenderer(transaction), mergedPartsOrder, theOtherMergedPartsOrder);
        for (DleWIsMergeAction action : actions) {
            action.execute(executer);
        }
        // finish runs once, after all actions. The counts and work item lists are then added, not
        // assigned, so the left and right results add up in one report.
        executer.finish();
        report.notExecutedActionsCount += executer.notExecutedActionsCount;
        report.workItemsForNotExecutedActions.addAll(executer.workItemsForNotExecutedActions);
        report.workItemsForNotAllFieldsMergeActions.addAll(executer.workItemsForNotAllFieldsMergeActions);
    }

    private @NotNull StrictList<DleWIsMergeAction> actions(boolean right) {
        return right ? toRightActions : toLeftActions;
    }

    private @NotNull DocumentReference reference(boolean right) {
        return right ? this.rightReference : this.leftReference;
    }

    /**
     * Protected, so a subclass can supply a different renderer for rich text fields.
     */
    @GwtIncompatible
    protected @NotNull FieldRichTextRenderer createFieldRichTextRenderer(@NotNull ReadOnlyTransaction transaction) {
        return ((InternalReadOnlyTransaction)transaction).documents().createFieldRichTextRenderer();
    }

    /**
     * Runs on the UI after the round trip. If the report forbids persisting, the report dialog
     * gets this request and the callback. Otherwise the result dialog is shown and the refresh
     * callback, if given, runs at once.
     */
    public void receivedBack(@NotNull UiContext context, @Nullable SharedWidget referenceWidget, @Nullable Runnable refreshCallback) {
        if (!report.canPersist()) {
            new DleWIsMergeSaveReportDialog(context, referenceWidget, this, refreshCallback).show();
        } else {
            new DleWIsMergeSaveResultDialog(context, report).show(referenceWidget);
            if (refreshCallback != null) {
                refreshCallback.run();
            }
        }
    }
}
