/*
 * Offers live and frozen variants of an action that repoints the target document's work item part
 * from the overwritten target item to the source item as an external reference. The two provider
 * instances differ only by the frozen flag, which selects the action id, the texts, and whether
 * the requested revision is written into the part id. An action is offered only when the target
 * document can be modified, the source is resolvable, the target isBranchedFrom, both current
 * paths differ and the current target can be modified. Execution rewrites the existing part's id
 * in place and marks the document as modified, or reports the action as not executable.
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Replaces overwritten work item with source link to work item on same target position in the document. */
public class ReplaceOverwrittenWithReferenceAction extends DleWIsMergeAction {
    
    public static final String liveActionId = "com.cydevia.replaceOverwrittenWithLiveReference";
    public static final String frozenActionId = "com.cydevia.replaceOverwrittenWithFrozenReference";

    private static class Provider implements DleWIsMergeActionsFactory.ActionProvider {
        
        /**
         * Fixed per instance; it picks between the two ids and is passed on to every action this
         * provider creates.
         */
        private boolean frozen;
        
        public Provider(boolean frozen) {
            this.frozen = frozen;
        }

        @Override
        @NotNull
        public String id() {
            return frozen ? frozenActionId : liveActionId;
        }

        @Override
        @Nullable
        public DleWIsMergeAction createAction(@NotNull DleWIsMergeActionsFactory.MergeActionsContext context) {
            boolean canModifyTargetDocument = context.canModifyTargetDocument();
            if (!canModifyTargetDocument) {
                return null;
            }
            WorkItem sourceWI = context.source.workItem;
            WorkItem targetWI = context.target.workItem;
            if (sourceWI == null || sourceWI.isUnresolvable()) {
                return null;
            }
            if (targetWI == null || !context.target.isBranchedFrom()) {
                return null;
            }
            // The frozen variant ignores these conditions; the live one needs a head source with
            // no requested revision. Example: a head source with a requested revision returns null
            // for live but continues for frozen.
            if ((context.sourceDocumentIsFromHead && context.source.requestedRevision == null) || frozen) {
                // Equal current paths mean both sides are the same work item, so there is nothing
                // to replace.
                if (sourceWI.getReferenceToCurrent().toPath().equals(targetWI.getReferenceToCurrent().toPath())) {
                    return null;
                }
                
                // live work item in target document
                if (!targetWI.getReferenceToCurrent().get(targetWI.transaction()).can().modify()) {
                    return null;
                }
                
                // Taken for both variants, but execute writes it only when frozen.
                String requestedRevision = context.getRequestedRevision();
                
                return new ReplaceOverwrittenWithReferenceAction(sourceWI.getReferenceToCurrent(), targetWI.getReferenceToCurrent(), requestedRevision, frozen);
            } else {
                return null;
            }
        }
        
    }
    
    @NotNull
    public static final DleWIsMergeActionsFactory.ActionProvider replaceOverwrittenWithLive = new Provider(false);

    @NotNull
    public static final DleWIsMergeActionsFactory.ActionProvider replaceOverwrittenWithFrozen = new Provider(true);
    
    private WorkItemReference source;
    private WorkItemReference target;
    @Nullable
    private String requestedRevision;
    private boolean frozen;

    public ReplaceOverwrittenWithReferenceAction(@NotNull WorkItemReference source, @NotNull WorkItemReference target, @Nullable String requestedRevision, boolean frozen) {
        this.source = source;
        this.target = target;
        this.requestedRevision = requestedRevision;
        this.frozen = frozen;

    }

    @SuppressWarnings("unused")
    public ReplaceOverwrittenWithReferenceAction() {}

    @Override
    @NotNull
    public String actionId() {
        return frozen ? frozenActionId : liveActionId;
    }

    @Override
    public void execute(@NotNull DleWIsMergeActionExecuter dleMagicCompareActionExecuter) {
        // Both conditions are needed: the part to repoint must still be in the document, and the
        // source it will point to must exist.
        WorkItemPart overwrittenPart = dleMagicCompareActionExecuter.findWorkItemPart(target);
        if (overwrittenPart != null && dleMagicCompareActionExecuter.exists(source)) {
            DocumentWorkItemElementIdHandler idHandler = overwrittenPart.getIdHandler();
            // The id handler now names the source, marked external, in place of the overwritten
            // item.
            idHandler.setId(source.id());
            idHandler.setProjectId(source.projectId());
            idHandler.setExternal(true);
            if (frozen) {
                idHandler.setRevision(requestedRevision);
            }
            // The element id is set from the serialized handler, so the handler edits above take
            // effect only through this line.
            overwrittenPart.getElement().setId(idHandler.toString());
            dleMagicCompareActionExecuter.documentContentWasModified();
        } else {
            // Reports the pair and changes nothing in the document.
            dleMagicCompareActionExecuter.actionCanNotBeExecuted(source, target);
        }
    }

    @Override
    @NotNull
    protected String defaultTitle(@NotNull SharedLocalization localization) {
        if (frozen) {
            return localization.getString("compare.merge.action.replaceOverwrittenWithReference.frozen.title");
        } else {
            return localization.getString("compare.merge.action.replaceOverwrittenWithReference.live.title");
        }
    }

    @Nullable
    @Override
    public String defaultDescription(@NotNull SharedLocalization localization) {
        if (frozen) {
            return localization.getString("compare.merge.action.replaceOverwrittenWithReference.frozen.description");
        } else {
            return localization.getString("compare.merge.action.replaceOverwrittenWithReference.live.description");
        }
    }

    @NotNull
    @Override
    public String defaultColor() {
        return "#8E44AD";
    }

    @NotNull
    @Override
    public String defaultTextColor() {
        return "#FFFFFF";
    }

}
