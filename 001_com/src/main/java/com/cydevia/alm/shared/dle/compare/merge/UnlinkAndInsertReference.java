/*
 * Offers live and frozen variants of an action that removes the branched_from link between a
 * target work item and the source it was branched from, then inserts an external reference to the
 * source into the target document. The provider accepts only pairs where the source document is
 * from head, neither side is an external reference, the target document and the current target
 * item can be modified, and the target has a direct branched_from link to the source's current
 * path. The frozen variant pins the source reference to the context's requested revision.
 * Execution removes and saves the link first, then inserts the new part at the target's path and
 * rewrites its id.
 */
package com.cydevia.alm.shared.dle.compare.merge;

import com.cydevia.alm.shared.api.model.wi.UpdatableWorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.linked.LinkedWorkItem;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeAction;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionExecuter;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionsFactory;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Removes the "branched from" link from the overwritten work item to the source work item and inserts 
 *  an external reference to the source work item into the target document in its place.
 */
public class UnlinkAndInsertReference extends DleWIsMergeAction {
    public static final String frozenId = "com.cydevia.unlinkAndInsertFrozenReference";
    public static final String liveId = "com.cydevia.unlinkAndInsertLiveReference";
    
    private static class Provider implements DleWIsMergeActionsFactory.ActionProvider {
        
        private boolean frozen;
        
        public Provider(boolean frozen) {
            this.frozen = frozen;
        }

        @Override
        @NotNull
        public String id() {
            return frozen ? frozenId : liveId;
        }

        @Override
        @Nullable
        public DleWIsMergeAction createAction(@NotNull DleWIsMergeActionsFactory.MergeActionsContext context) {
            WorkItem sourceItem = context.source.workItem;
            if (sourceItem == null) {
                return null;
            }
            WorkItem targetItem = context.target.workItem;
                
            // Any one of these conditions rules the action out; a missing target item is tested
            // here, after the source.
            if (!context.sourceDocumentIsFromHead || targetItem == null || context.target.isExternalWorkItemReference() 
                    || context.source.isExternalWorkItemReference() || !context.canModifyTargetDocument()) {
                return null;
            }

            // isBranchedFrom checks the target's own links, so an unrelated target with a matching
            // position is rejected.
            if (!isBranchedFrom(sourceItem, targetItem)) {
                return null; // we cannot replace unrelated work items
            }
            
            return checkAndCreateAction(sourceItem, targetItem, context);
        }

        @Nullable
        private DleWIsMergeAction checkAndCreateAction(@NotNull WorkItem masterItem, @NotNull WorkItem overwrittenItem, @NotNull DleWIsMergeActionsFactory.MergeActionsContext context) {
            // Permission is checked on the current version of the overwritten item, not on the
            // revision held in the context.
            WorkItem overwrittenCurrentItem = overwrittenItem.getReferenceToCurrent().get(overwrittenItem.transaction());
            if (!overwrittenCurrentItem.can().modify()) {
                return null;
            }
            // Stays null for the live variant, so getWithRevision receives null and the reference
            // is not tied to a requested revision.
            String requestedRevision = null;
            if (frozen) {
                requestedRevision = context.getRequestedRevision();
            }
            // The target level from the context is kept and later written into the inserted part's
            // id handler.
            return new UnlinkAndInsertReference(frozen, context.target.level, masterItem.getReferenceToCurrent().getWithRevision(requestedRevision), overwrittenItem.getReferenceToCurrent());
        }

        /**
         * Scans only direct links. A link whose role id cannot be read or whose item is null is
         * skipped. Current paths are compared, so revisions of either item do not matter. The
         * first match returns true, and no matching link returns false.
         */
        private boolean isBranchedFrom(@NotNull WorkItem masterItem, @NotNull WorkItem overwrittenItem) {
            for (LinkedWorkItem linkedWorkItem : overwrittenItem.fields().linkedWorkItems().direct()) {
                String roleId = linkedWorkItem.fields().role().optionIdIfCan();
                if (roleId != null && roleId.equals("branched_from")) {
                    WorkItem workItem = linkedWorkItem.fields().workItem().get();
                    if (workItem != null && workItem.getReferenceToCurrent().toPath().equals(masterItem.getReferenceToCurrent().toPath())) {
                        return true;
                    }
                }
            }
            return false;
        }
        
    }

    @NotNull
    public static final DleWIsMergeActionsFactory.ActionProvider addFrozenProvider = new Provider(true);
    
    @NotNull
    public static final DleWIsMergeActionsFactory.ActionProvider addLiveProvider = new Provider(false);
    
    private boolean frozen;
    private int level;
    private WorkItemReference sourceReference;
    private WorkItemReference targetReference;
    
    public UnlinkAndInsertReference(boolean frozen, int level, @NotNull WorkItemReference sourceReference, @NotNull WorkItemReference targetReference) {
        super();
        this.frozen = frozen;
        this.level = level;
        this.sourceReference = sourceReference;
        this.targetReference = targetReference;
    }

    @SuppressWarnings("unused")
    private UnlinkAndInsertReference() {}

    @Override
    @NotNull
    public String actionId() {
        return frozen ? frozenId : liveId;
    }

    @Override
    public void execute(@NotNull DleWIsMergeActionExecuter dleMagicCompareActionExecuter) {
        // Stops before any change when the target item is gone, so neither the link nor the
        // document is touched.
        if (!dleMagicCompareActionExecuter.exists(targetReference)) {
            dleMagicCompareActionExecuter.actionCanNotBeExecuted(targetReference);
            return;
        }
        // Runs and saves before the new part is inserted into the document.
        removeBranchedFromLinkFrom(targetReference, dleMagicCompareActionExecuter.transaction());
        
        // The new part for the source is placed using the target's path; the executer returns the
        // part whose id is rewritten below.
        WorkItemPart part = dleMagicCompareActionExecuter.insertWorkItemPartToDocument(sourceReference, targetReference.toPath());
        DocumentWorkItemElementIdHandler idHandler = part.getIdHandler();
        if (frozen) {
            // The revision is read back from sourceReference, where checkAndCreateAction placed
            // it; only the frozen variant writes it.
            idHandler.setRevision(sourceReference.requestedRevision());
        }
        idHandler.setExternal(true);
        idHandler.setLevel(level);
        // The handler edits reach the document only through this element id.
        part.getElement().setId(idHandler.toString());
    }
    
    /**
     * Opens the item for update in the executer's write transaction, removes its branched_from
     * link to the source path, and saves at once.
     */
    private void removeBranchedFromLinkFrom(WorkItemReference reference, @NotNull WriteTransaction transaction) {
        UpdatableWorkItem workItem = reference.getUpdatable(transaction);
        workItem.fields().linkedWorkItems().removeLink("branched_from").path(sourceReference.toPath());
        workItem.save();
    }

    @Override
    @NotNull
    public String defaultColor() {
        return "#27AE60";
    }

    @NotNull
    @Override
    public String defaultTextColor() {
        return "#FFFFFF";
    }

    @Override
    @NotNull
    public String defaultTitle(@NotNull SharedLocalization localization) {
        if (frozen) {
            return localization.getString("compare.merge.action.unlinkAndInsertReference.frozen.title");
        } else {
            return localization.getString("compare.merge.action.unlinkAndInsertReference.live.title");
        }
    }

    @Nullable
    @Override
    public String defaultDescription(@NotNull SharedLocalization localization) {
        if (frozen) {
            return localization.getString("compare.merge.action.unlinkAndInsertReference.frozen.description");
        } else {
            return localization.getString("compare.merge.action.unlinkAndInsertReference.live.description");
        }
    }
    
    
}
