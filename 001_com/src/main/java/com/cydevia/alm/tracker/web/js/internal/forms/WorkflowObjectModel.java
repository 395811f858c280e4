/*
 * Applies workflow actions to a form. Choosing a status runs that action's operations and reverts
 * those of the previously applied action. Changing the type first resets the status and applies a
 * synthetic action that makes status read-only. Undoing the type change reverts that action.
 * Comments are also collected for saving.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkflowAction;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.shared.forms.condition.IOperation;
import com.cydevia.portal.shared.forms.condition.OperationSetFieldReadOnly;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkflowObjectModel extends FormModel {

    protected JSWorkflowAction lastWFAction;
    protected boolean typeModificationProcessed;

    /**
     * Nothing happens when the action equals the last applied one. Otherwise the previous action's
     * operations are reverted, then the new action's operations are run. The new action is
     * remembered even when it is null or has no operations, so a later null action reverts
     * nothing.
     */
    protected void executeNewWFAction(@Nullable JSWorkflowAction action) {
        if (!JSSharedUtil.areEqual(lastWFAction, action)) {
            if (lastWFAction != null && lastWFAction.operations != null) {
                List<IOperation> operations = lastWFAction.operations;
                for (IOperation op : operations) {
                    op.setAccesorFactory(getFactory());
                    op.revert();
                }
            }
            if (action != null && action.operations != null) {
                List<IOperation> operations = action.operations;
                executeOperations(operations);
            }
            lastWFAction = action;
        }
    }

    /**
     * Each operation is given the form's accessor factory before it runs, since it acts on field
     * models through it. Operations that skip rejects are not run.
     */
    public void executeOperations(@Nullable List<IOperation> operations) {
        if (operations == null) {
            return;
        }
        for (IOperation op : operations) {
            if (skip(op)) {
                continue;
            }
            op.setAccesorFactory(getFactory());
            op.execute();
        }
    }

    /**
     * Hook for subclasses; the base class runs every operation.
     */
    protected boolean skip(@NotNull IOperation op) {
        return false;
    }

    @Override
    public void fireDataChanged(String fieldId) {
        if ("status".equals(fieldId)) {
            JSWorkflowAction action = (JSWorkflowAction) getFieldModel("status").getData();
            executeNewWFAction(action);
        }
        if ("type".equals(fieldId)) {
            JSEditorModel typeModel = getFieldModel("type");
            // The first time type becomes modified, the status field model is requested and any
            // status change is reverted. A one-operation action making status read-only is then
            // applied, which also reverts the previous status action. When type is back to
            // unmodified, applying null reverts that read-only operation.
            if (typeModel.isModified()) {
                if (!typeModificationProcessed) {
                    typeModificationProcessed = true;
                    fireFieldModelRequested("status");
                    JSEditorModel statusModel = getFieldModel("status");
                    if (statusModel.isModified()) {
                        statusModel.revertChanges();
                    }
                    JSWorkflowAction resetWFAction = new JSWorkflowAction();
                    ArrayList<IOperation> operations = new ArrayList<IOperation>();
                    resetWFAction.operations = operations;
                    operations.add(new OperationSetFieldReadOnly("status"));
                    executeNewWFAction(resetWFAction);
                }
            } else if (typeModificationProcessed) {
                executeNewWFAction(null);
                typeModificationProcessed = false;
            }
        }
        // Runs for every field after the workflow handling above.
        super.fireDataChanged(fieldId);
    }

    protected void processCommentsForSave(
            @NotNull String key, @NotNull JSEditorModel<?> fieldModel, @NotNull Map<String, Object> changedValues, boolean duplicateMode) {
        List<JSComment> data = (List<JSComment>) fieldModel.getData();
        List list = new ArrayList();
        for (JSComment comment : data) {
            if (comment.isAdded() || comment.isResolveOnly()) {
                list.add(comment);
            }
            if (comment.isModified() && !duplicateMode) {
                addAddedChildComments(list, comment);
            }
        }
        if (!list.isEmpty()) {
            changedValues.put(key, list);
        }
    }

    /**
     * Each added child gets its parent's URI and is taken without walking its own children.
     * Children not added are searched recursively.
     */
    private void addAddedChildComments(@NotNull List list, @NotNull JSComment comment) {
        if (comment.getChildComments() == null) {
            return;
        }
        for (Object element : comment.getChildComments()) {
            JSComment child = (JSComment) element;
            if (child.isAdded()) {
                child.parentUri = comment.getUri();
                list.add(child);
            } else {
                addAddedChildComments(list, child);
            }
        }
    }
}
