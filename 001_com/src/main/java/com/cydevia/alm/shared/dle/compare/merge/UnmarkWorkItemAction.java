/*
 * Offers an action for a target-document work item with no counterpart in the source. The provider
 * builds it only when the target document can be modified, the source side has no work item, and
 * the target has one that is not an external reference and whose current version can be modified.
 * Execution passes the stored reference to the executer, which removes the matching part from the
 * target document.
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

/** Only removes the work item part with the given reference from the target document.
 */
public class UnmarkWorkItemAction extends DleWIsMergeAction {
    
    @NotNull
    public static final String actionId = "com.cydevia.unmarkWorkItem";
    
    private static class Provider implements DleWIsMergeActionsFactory.ActionProvider {
        @Override
        @NotNull
        public String id() {
            return actionId;
        }

        @Override
        @Nullable
        public DleWIsMergeAction createAction(@NotNull DleWIsMergeActionsFactory.MergeActionsContext context) {
            boolean canModifyTargetDocument = context.canModifyTargetDocument();
            if (!canModifyTargetDocument) {
                return null;
            }
            WorkItem targetWI = context.target.workItem;
            // The action is offered only for a target item with no source item; a missing target
            // item or an external reference returns null.
            if (context.source.workItem == null && targetWI != null && !context.target.isExternalWorkItemReference()) {
                // The modify check uses the current version of the item, whatever revision the
                // context held.
                WorkItem headWorkItem = targetWI.getReferenceToCurrent().get(targetWI.transaction());
                if (!headWorkItem.can().modify()) {
                    return null;
                }
                // Stores targetWI.getReference(), not the current reference used for the check,
                // and execute passes it unchanged.
                return new UnmarkWorkItemAction(targetWI.getReference());
            } else {
                return null;
            }
        }
    }

    public static final DleWIsMergeActionsFactory.ActionProvider provider = new Provider();
    
    private WorkItemReference reference;
    
    /**
     * Leaves reference null; only the other constructor yields an action that execute can use.
     */
    @SuppressWarnings("unused")
    public UnmarkWorkItemAction() {}
    
    public UnmarkWorkItemAction(@NotNull WorkItemReference workItemReference) {
        this.reference = workItemReference;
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
        return localization.getString("compare.merge.action.unmarkWorkItemAction.title");
    }
    
    @Nullable
    @Override
    protected String defaultDescription(@NotNull SharedLocalization localization) {
        return localization.getString("compare.merge.action.unmarkWorkItemAction.description");
    }

    @NotNull
    @Override
    protected String defaultColor() {
        return "#C0392B";
    }

    @NotNull
    @Override
    protected String defaultTextColor() {
        return "#FFFFFF";
    }
}
