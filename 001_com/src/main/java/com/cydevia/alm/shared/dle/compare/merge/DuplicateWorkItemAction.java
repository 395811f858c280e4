/*
 * Creates in the target document a new work item copied from a source work item that the target
 * lacks, and links the copy back to its source. The provider checks the merge context, the edit
 * and type-creation permissions and the layout before it returns an action holding the source
 * reference. On execute, the executer inserts a work item part and calls back into an updater.
 * That updater builds the new item, copies fields filtered by the configured include and exclude
 * sets, records incomplete copies, adds a branched_from link, saves, and returns the new item's
 * reference to the executer.
 */
package com.cydevia.alm.shared.dle.compare.merge;

import com.cydevia.alm.shared.api.model.copy.CopyCommand;
import com.cydevia.alm.shared.api.model.copy.CopyResult;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.UpdatableDocument;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.document.internal.InternalUpdatableDocument;
import com.cydevia.alm.shared.api.model.wi.UpdatableWorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeAction;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionExecuter;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionsFactory;
import com.cydevia.alm.shared.dle.compare.DleWorkItemsComparator;
import com.cydevia.alm.ui.shared.CollectionUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DuplicateWorkItemAction extends DleWIsMergeActionWithConfigurableFields {
    
    public static final @NotNull String actionId = "com.cydevia.duplicateWorkItemAsOverwritten";
    
    public static final @NotNull DleWIsMergeActionsFactory.ActionProvider provider = new Provider();
    
    private static class Provider implements DleWIsMergeActionsFactory.ActionProvider {
        @Override
        @NotNull
        public String id() {
            return actionId;
        }
        
        @Override
        @Nullable
        public DleWIsMergeAction createAction(@NotNull DleWIsMergeActionsFactory.MergeActionsContext context) {
            
            WorkItem sourceWorkItem = context.source.workItem;
            // Applies only when the target has no matching work item and the source is a
            // non-external work item that may be inserted and whose type has a valid layout in the
            // target document.
            if (!context.canModifyTargetDocument()
                    || context.target.workItem != null
                    || context.source.isExternalWorkItemReference()
                    || sourceWorkItem == null
                    || !context.canInsertSourceWorkItemToTarget()
                    || !isLayoutValid(context, sourceWorkItem)) {
                return null;
            }
            // Although it is named targetWorkItem, this is the current revision of the source
            // item, and modify permission is required on it.
            WorkItem targetWorkItem = sourceWorkItem.getReferenceToCurrent().get(sourceWorkItem.transaction());
            if (!targetWorkItem.can().modify()) { // we don't have modify permissions for this WI
                return null;
            }
            // The type option id may be null, and the current target document, not the compared
            // copy, must allow creating a work item of that type.
            String optionId = sourceWorkItem.fields().type().optionIdIfCan();
            Document document = context.targetDocument.getReferenceToCurrent().get(context.targetDocument.transaction());
            if (optionId == null || !document.can().createWorkItemOfType(optionId)) {
                return null;
            }
            
            return new DuplicateWorkItemAction(sourceWorkItem.getReference());
        }
        
        private boolean isLayoutValid(@NotNull DleWIsMergeActionsFactory.MergeActionsContext context,
                @NotNull WorkItem sourceWorkItem) {
            // Requires the context's target document to be an InternalDocument, because the cast
            // fails for any other implementation.
            InternalDocument copiedDocument = ((InternalDocument) context.targetDocument);
            return copiedDocument.getLayoutResolver().isLayoutValid(sourceWorkItem.fields().type().optionId());
        }
    }
    
    private WorkItemReference reference;
    
    private DuplicateWorkItemAction() {
    }
    
    public DuplicateWorkItemAction(@NotNull WorkItemReference reference) {
        this.reference = reference;
    }
    
    @Override
    @NotNull
    public String actionId() {
        return actionId;
    }
    
    @Override
    public void execute(@NotNull DleWIsMergeActionExecuter executer) {
        // The source item may be gone by execution time, in which case the executer is told and
        // nothing is inserted.
        if (!executer.exists(reference)) {
            executer.actionCanNotBeExecuted(reference);
            return;
        }
        
        executer.insertWorkItemPartToDocument(reference, new DleWIsMergeActionExecuter.CreatedWIsUpdater() {
            @Override
            @NotNull
            public WorkItemReference updateCreatedWorkItem(@NotNull InternalUpdatableDocument document, @NotNull WorkItem workItem, @NotNull String type) {
                // This local shadows the field and holds the reference of the work item the
                // executer passes in, which is used for the not-copied record and for the link.
                WorkItemReference reference = workItem.getReference();
                UpdatableWorkItem newWorkItem = ((UpdatableDocument) document).items().create(type);
                CopyCommand copyCommand = workItem.copyFieldsTo(newWorkItem).skipDeniedFields(true).skipReadOnlyFields(true);
                // The exclusions join the configured excludedFields, which may be null, with both
                // comparator ignore lists, so fields ignored by the comparison are also left out
                // of the copy.
                CopyResult copyResult = copyCommand
                        .includeFields(includedFields)
                        .excludeFields(
                                CollectionUtils.concatIgnoreNulls(excludedFields, DleWorkItemsComparator.IGNORED_FIELDS, DleWorkItemsComparator.MERGE_IGNORED_FIELDS)
                        )
                        .execute();
                
                // If any field was not copied, the source reference is added to the executer's
                // workItemsForNotAllFieldsMergeActions collection, so the incomplete copy is
                // recorded beyond this call.
                if (!copyResult.notCopiedFields().isEmpty()) {
                    executer.workItemsForNotAllFieldsMergeActions.add(reference);
                }
                
                // The link points at the source at its actual revision with role branched_from,
                // tying the copy to the exact version it came from.
                newWorkItem.fields().linkedWorkItems().addLink().reference(reference)
                        .revision(reference.actualRevision())
                        .role("branched_from");
                newWorkItem.save();
                return newWorkItem.getReference();
            }
        });
    }
    
    @Override
    @NotNull
    protected String defaultTitle(@NotNull SharedLocalization localization) {
        return localization.getString("compare.merge.action.duplicateWorkItem.title");
    }
    
    @Override
    @Nullable
    protected String defaultDescription(@NotNull SharedLocalization localization) {
        return localization.getString("compare.merge.action.duplicateWorkItem.description");
    }
    
    @Override
    @NotNull
    protected String defaultColor() {
        return "#27AE60";
    }
    
    @Override
    @NotNull
    protected String defaultTextColor() {
        return "#FFFFFF";
    }
    
}
