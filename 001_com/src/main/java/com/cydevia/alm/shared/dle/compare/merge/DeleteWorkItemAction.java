/*
 * Offers and carries out the deletion of a work item that exists only in the target document as a
 * non-external entry. The provider returns an action only when the target document is editable,
 * the source side has no work item, and the current version of the target item allows both delete
 * and modify. execute then removes the item's part from the document and deletes the work item
 * itself, in that order.
 */
package com.cydevia.alm.shared.dle.compare.merge;

import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeAction;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionExecuter;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionsFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeleteWorkItemAction extends DleWIsMergeAction {
    
    @NotNull
    public static final String actionId = "com.cydevia.deleteWorkItem";
    
    public static final DleWIsMergeActionsFactory.ActionProvider provider = new Provider();
    
    private static class Provider implements DleWIsMergeActionsFactory.ActionProvider {
        @Override
        @NotNull
        public String id() {
            return actionId;
        }
        
        @Override
        @Nullable
        public DleWIsMergeAction createAction(@NotNull DleWIsMergeActionsFactory.MergeActionsContext context) {
            WorkItem targetWI = context.target.workItem;
            // This is the counterpart of DeleteReferenceAction, with the external-reference test
            // reversed, because external references there are only removed from the document and
            // never deleted.
            if (!context.canModifyTargetDocument() || context.source.workItem != null || targetWI == null
                    || context.target.isExternalWorkItemReference()) {
                return null;
            }
            // Permissions are checked on the current revision of the item, reached within the same
            // transaction, rather than on the revision shown in the comparison.
            WorkItem headWorkItem = targetWI.getReferenceToCurrent().get(targetWI.transaction());
            if (!headWorkItem.can().delete()
                    || !headWorkItem.can().modify()) { // we don't have delete and modify permissions for this WI
                return null;
            }
            return new DeleteWorkItemAction(targetWI.getReference());
        }
    }
    
    private WorkItemReference reference;
    
    public DeleteWorkItemAction() {
    }
    
    public DeleteWorkItemAction(@NotNull WorkItemReference workItemReference) {
        this.reference = workItemReference;
    }
    
    @Override
    @NotNull
    public String actionId() {
        return actionId;
    }
    
    @Override
    public void execute(@NotNull DleWIsMergeActionExecuter executer) {
        // The document part is removed before the work item is deleted, so one execution takes out
        // both the document entry and the item.
        executer.removeWorkItemPart(reference);
        executer.deleteWorkItem(reference);
    }
    
    @Override
    @NotNull
    protected String defaultTitle(@NotNull SharedLocalization localization) {
        return localization.getString("compare.merge.action.deleteWorkItemAction.title");
    }
    
    @Override
    @Nullable
    protected String defaultDescription(@NotNull SharedLocalization localization) {
        return localization.getString("compare.merge.action.deleteWorkItemAction.description");
    }
    
    @Override
    @NotNull
    protected String defaultColor() {
        return "#C0392B";
    }
    
    @Override
    @NotNull
    protected String defaultTextColor() {
        return "#FFFFFF";
    }
    
}
