/*
 * Offers and carries out the removal of an external work item reference that sits in the target
 * document but has no work item on the source side. The nested provider inspects a merge context
 * and either returns an action holding the target item's reference or returns null when the case
 * does not apply. When execute is later called with an executer, it only asks that executer to
 * remove the work item part for the stored reference. Title and description come from localization
 * keys, and the two colors are fixed strings shared with DeleteWorkItemAction.
 */
package com.cydevia.alm.shared.dle.compare.merge;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeAction;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionExecuter;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionsFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeleteReferenceAction extends DleWIsMergeAction {
    @NotNull
    public static final String actionId = "com.cydevia.deleteReference";
    @NotNull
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
            // No action is offered when the target document cannot be modified or the source side
            // has a work item, because the reference can only be removed when it is missing from
            // the source.
            if (!context.canModifyTargetDocument() || context.source.workItem != null) {
                return null;
            }
            
            // Non-external target items are skipped here, and DeleteWorkItemAction's provider
            // accepts only those.
            if (!context.target.isExternalWorkItemReference()) {
                return null;
            }
            
            if (context.target.workItem != null) {
                return new DeleteReferenceAction(context.target.workItem.getReference());
            }
            
            return null;
        }
    }
    
    /**
     * Captured from the target work item when the action is offered, and read only by execute.
     */
    private WorkItemReference reference;
    
    public DeleteReferenceAction(@NotNull WorkItemReference reference) {
        this.reference = reference;
    }
    
    public DeleteReferenceAction() {
    }
    
    @Override
    @NotNull
    public String actionId() {
        return actionId;
    }
    
    @Override
    public void execute(@NotNull DleWIsMergeActionExecuter executer) {
        executer.removeWorkItemPart(reference);
    }
    
    @Override
    @NotNull
    protected String defaultTitle(@NotNull SharedLocalization localization) {
        return localization.getString("compare.merge.action.deleteReferenceAction.title");
    }
    
    @Override
    @Nullable
    protected String defaultDescription(@NotNull SharedLocalization localization) {
        return localization.getString("compare.merge.action.deleteReferenceAction.description");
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
