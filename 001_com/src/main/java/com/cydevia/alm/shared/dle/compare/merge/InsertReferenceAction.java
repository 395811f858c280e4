/*
 * Inserts a reference to a source work item into the target document as an external entry, either
 * live or frozen at a revision. One action class serves both variants. Two providers, told apart
 * by the frozen flag, decide whether to offer the action, and the same flag chooses the action id,
 * title and description. execute inserts the part, then rewrites its element id through the id
 * handler with the external marker, the source level and, when frozen, the reference's requested
 * revision.
 */
package com.cydevia.alm.shared.dle.compare.merge;

import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeAction;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionExecuter;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionsFactory;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InsertReferenceAction extends DleWIsMergeAction {
    
    public static final @NotNull String liveId = "com.cydevia.insertLiveReference";
    public static final @NotNull String frozenId = "com.cydevia.insertFrozenReference";
    
    public static final @NotNull DleWIsMergeActionsFactory.ActionProvider insertLiveReferenceActionProvider = new InsertReferenceActionProvider(false);
    public static final @NotNull DleWIsMergeActionsFactory.ActionProvider insertFrozenReferenceActionProvider = new InsertReferenceActionProvider(true);
    
    private static class InsertReferenceActionProvider implements DleWIsMergeActionsFactory.ActionProvider {
        
        private boolean frozen;
        
        public InsertReferenceActionProvider(boolean frozen) {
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
            // Offered only when the target lacks the item, insertion is allowed, and a layout for
            // the item exists or can be created.
            if (context.target.workItem == null && context.canInsertSourceWorkItemToTarget() && canCreateLayout(context, context.source.workItem)) {
                String requestedRevision = null;
                if (frozen) {
                    requestedRevision = context.getRequestedRevision();
                } else {
                    // A live reference needs a source taken from head with no requested revision.
                    // For example, with sourceDocumentIsFromHead false the live provider returns
                    // null, while the frozen provider still offers an action.
                    if (!context.sourceDocumentIsFromHead || context.source.requestedRevision != null) {
                        return null; // we should not create live references from objects when those are from history
                    }
                }
                // For live references the revision passed is null, and the source level is kept so
                // that execute can set it on the inserted part.
                return new InsertReferenceAction(context.createSourceWorkItemReferenceWithRevision(requestedRevision), frozen,
                        context.source.level);
            }
            return null;
        }
        
        private boolean canCreateLayout(@NotNull DleWIsMergeActionsFactory.MergeActionsContext context, @Nullable WorkItem workItem) {
            if (workItem != null) {
                // A negative index means the target document has no layout for the item's type,
                // and in that case manageDocument on the current target document is required. A
                // null work item passes this check.
                if (((InternalDocument) context.targetDocument).getLayoutResolver()
                        .getFirstLayoutForWorkItemType(workItem.fields().type().optionId(), true) < 0) {
                    // layout from target document could not be found
                    // so the document itself has to be manageable:
                    boolean canEdit = context.targetDocument.getReferenceToCurrent().get(context.targetDocument.transaction())
                            .can().manageDocument();
                    if (!canEdit) {
                        return false;
                    }
                }
            }
            return true;
        }
        
    }
    
    private WorkItemReference reference;
    /**
     * This field is package-private, unlike the others, and it is read by execute, actionId and
     * the title and description methods.
     */
    boolean frozen;
    private int level;
    
    public InsertReferenceAction(@NotNull WorkItemReference reference, boolean frozen, int level) {
        this.reference = reference;
        this.frozen = frozen;
        this.level = level;
    }
    
    private InsertReferenceAction() {
    }
    
    @Override
    public void execute(@NotNull DleWIsMergeActionExecuter executer) {
        // If the referenced item no longer exists, the failure is reported and no part is
        // inserted.
        if (!executer.exists(reference)) {
            executer.actionCanNotBeExecuted(reference);
            return;
        }
        WorkItemPart part = executer.insertWorkItemPartToDocument(reference);
        DocumentWorkItemElementIdHandler idHandler = part.getIdHandler();
        if (frozen) {
            // Frozen parts take the revision stored in the reference when the action was offered,
            // while live parts get no revision set.
            idHandler.setRevision(reference.requestedRevision());
        }
        idHandler.setExternal(true);
        idHandler.setLevel(level);
        // The external flag, the level and the revision reach the element only through this setId
        // call.
        part.getElement().setId(idHandler.toString());
    }
    
    @Override
    @NotNull
    public String defaultColor() {
        return "#27AE60";
    }
    
    @Override
    @NotNull
    public String defaultTextColor() {
        return "#FFFFFF";
    }
    
    @Override
    @NotNull
    public String defaultTitle(@NotNull SharedLocalization localization) {
        if (frozen) {
            return localization.getString("compare.merge.action.insertReference.frozen.title");
        }
        return localization.getString("compare.merge.action.insertReference.live.title");
    }
    
    @Override
    @Nullable
    public String defaultDescription(@NotNull SharedLocalization localization) {
        if (frozen) {
            return localization.getString("compare.merge.action.insertReference.frozen.description");
        }
        return localization.getString("compare.merge.action.insertReference.live.description");
    }
    
    @Override
    @NotNull
    public String actionId() {
        return frozen ? frozenId : liveId;
    }
}
