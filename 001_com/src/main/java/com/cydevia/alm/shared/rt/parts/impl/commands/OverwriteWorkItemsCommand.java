/*
 * Overwrites a list of work item parts and registers the overwritten items with the content model.
 * prepare walks the parts and returns false as soon as an external part's layout has a work item
 * type that the layout resolver rejects. Otherwise it registers every part for removal. execute
 * overwrites each part through the mediator, reports it as created and collects its reference by
 * id. The content model turns that map into the child command that undo and redo delegate to.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorWrapper;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;

import org.jetbrains.annotations.NotNull;

public class OverwriteWorkItemsCommand implements CommonHybridCommand {

    @NotNull
    private final ImmutableStrictList<WorkItemPart> parts;
    @NotNull
    private final DleModel model;

    private CommonUndoableCommand childCommand;

    public OverwriteWorkItemsCommand(@NotNull ImmutableStrictList<WorkItemPart> parts, @NotNull DleModel model) {
        this.parts = parts;
        this.model = model;
    }

    @Override
    public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
        // When false is returned, the parts before the rejected one have already been passed to
        // partForRemove.
        for (WorkItemPart part : parts) {
            DocumentWorkItemElementIdHandler idHandler = part.getIdHandler();
            // Only external parts are checked; non-external parts are registered without a layout
            // check.
            if (idHandler.isExternal()) {
                if (!isLayoutValid(idHandler)) {
                    // work item type of the external item's layout is not valid
                    return false;
                }
            }
            transaction.partForRemove(part);
        }
        return true;
    }

    /**
     * Looks up the layout named by the id handler through the layouts editor provider, takes that
     * layout's work item type id and asks the layout resolver whether it is valid.
     */
    private boolean isLayoutValid(@NotNull DocumentWorkItemElementIdHandler idHandler) {
        return model.getLayoutsModel().getLayoutResolver().isLayoutValid(
                model.getLayoutsModel().getLayoutsEditorProvider().getLayout(idHandler.getLayout(), false)
                        .getWorkItemType().getId());
    }

    @Override
    public void execute(@NotNull CommonCommandTransaction transaction) {
        StrictMap<String, WorkItemReference> references = new StrictMapImpl<String, WorkItemReference>();
        ModuleHomeMediatorWrapper mediator = ((DleEventContext) transaction.getEventContext()).getMediator();

        for (WorkItemPart part : parts) {
            // The reference is read before overwrite and the id after it. So the map stores each
            // part's pre-overwrite reference under the id the part has after overwriting.
            WorkItemReference reference = part.getIdHandler().getWorkItemReference();
            part.overwrite(mediator);
            transaction.partCreated(part);
            references.put(part.getIdHandler().getId(), reference);
        }

        childCommand = model.getContentModel().registerOverwrittenWorkItems(references);
    }

    @Override
    public void undo(@NotNull CommonEventContextWithParts context) {
        childCommand.undo(context);
    }

    @Override
    public void redo(@NotNull CommonEventContextWithParts context) {
        childCommand.redo(context);
    }
}
