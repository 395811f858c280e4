/*
 * Turns an external live reference in the target document into one pinned to a revision when the
 * source and the target point at the same work item. The provider compares the current-version
 * paths of the two items and, if they match, stores the target's current reference together with
 * the context's requested revision. execute finds the document part for that reference and writes
 * the revision into the part's element id through its id handler, then reports the modification.
 * If the part or the item is missing, it reports instead that the action cannot run.
 */
package com.cydevia.alm.shared.dle.compare.merge;

import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeAction;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionExecuter;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionsFactory;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FreezeReferenceAction extends DleWIsMergeAction {
    
    public static final String actionId = "com.cydevia.freezeReference";
    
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
            if (!context.canModifyTargetDocument()) {
                return null;
            }
            WorkItem sourceWorkItem = context.source.workItem;
            WorkItem targetWorkItem = context.target.workItem;
            
            // The source must be a work item that can be resolved, and an unresolvable one gives
            // no action.
            if (sourceWorkItem == null || sourceWorkItem.isUnresolvable()) {
                return null;
            }
            if (!context.target.isExternalWorkItemReference()) {
                return null;
            }
            // From here on targetWorkItem is treated as non-null.
            targetWorkItem = ObjectUtils.notNull(targetWorkItem);
            // The paths of the current references are compared, so source and target match even
            // when they show different revisions of the same item.
            if (!sourceWorkItem.getReferenceToCurrent().toPath().equals(targetWorkItem.getReferenceToCurrent().toPath())) {
                return null;
            }
            return new FreezeReferenceAction(targetWorkItem.getReferenceToCurrent(), context.getRequestedRevision());
        }
        
    }
    
    private WorkItemReference reference;
    private String revision;
    
    public FreezeReferenceAction(@NotNull WorkItemReference reference, @NotNull String revision) {
        this.reference = reference;
        this.revision = revision;
    }
    
    private FreezeReferenceAction() {
    }
    
    @Override
    public void execute(@NotNull DleWIsMergeActionExecuter executer) {
        WorkItemPart part = executer.findWorkItemPart(reference);
        // Both the part and the work item must still exist at execution time, and otherwise the
        // executer is told the action failed for this reference.
        if (part != null && executer.exists(reference)) {
            DocumentWorkItemElementIdHandler idHandler = part.getIdHandler();
            idHandler.setRevision(revision);
            // The new revision reaches the element only through setId with the handler's string
            // form, and documentContentWasModified then signals the change to the executer.
            part.getElement().setId(idHandler.toString());
            executer.documentContentWasModified();
        } else {
            executer.actionCanNotBeExecuted(reference);
        }
    }
    
    @Override
    @NotNull
    public String defaultColor() {
        return "#8E44AD";
    }
    
    @Override
    @NotNull
    public String defaultTextColor() {
        return "#FFFFFF";
    }
    
    @Override
    @NotNull
    public String defaultTitle(@NotNull SharedLocalization localization) {
        return localization.getString("compare.merge.action.freezeReference.title");
    }
    
    @Override
    @Nullable
    public String defaultDescription(@NotNull SharedLocalization localization) {
        return localization.getString("compare.merge.action.freezeReference.description");
    }
    
    @Override
    @NotNull
    public String actionId() {
        return actionId;
    }
}
