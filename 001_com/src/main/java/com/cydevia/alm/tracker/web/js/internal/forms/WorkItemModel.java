/*
 * Adds work-item-specific rules to the workflow form model. In bulk mode most set-required
 * operations are skipped. Comments, status and linked work items are shaped before saving. On
 * create, type and assignees are always added to the values to save.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkflowAction;
import com.cydevia.portal.shared.forms.condition.ConditionOR;
import com.cydevia.portal.shared.forms.condition.IOperation;
import com.cydevia.portal.shared.forms.condition.OperationSetFieldRequired;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class WorkItemModel extends WorkflowObjectModel {

    protected boolean typeModificationProcessed;
    public boolean isAutoSuspect;
    private final boolean bulkMode;
    private boolean duplicate;

    public WorkItemModel() {
        this(false, false);
    }

    public WorkItemModel(boolean bulkMode, boolean duplicate) {
        super();
        this.bulkMode = bulkMode;
        this.duplicate = duplicate;
    }

    @Override
    protected boolean skip(@NotNull IOperation op) {
        boolean skip = false;
        if (this.bulkMode && op instanceof OperationSetFieldRequired) {
            if (!"comments".equals(((OperationSetFieldRequired) op).getFieldId())) {
                ConditionOR c = readOnlyConditions.get(((OperationSetFieldRequired) op).getFieldId());
                skip = c == null || !c.getResult();
            }
        }
        return skip;
    }

    @Override
    protected void processValueForSave(String key, JSEditorModel<?> fieldModel, Map<String, Object> changedValues, boolean createMode) {
        if ("comments".equals(key)) {
            processCommentsForSave(key, fieldModel, changedValues, this.duplicate);
        } else if ("status".equals(key)) {
            if (createMode) {
                super.processValueForSave(key, fieldModel, changedValues, createMode);
            } else {
                JSWorkflowAction wfAction = (JSWorkflowAction) fieldModel.getData();
                if (wfAction != null) {
                    changedValues.put(key, wfAction.getCopyForSave());
                }
            }
        } else if ("linkedWorkItems".equals(key)) {
            // Each link is cloned before saving. Its work item is reduced to a new JSWorkItem
            // holding only the URI, and mirrorLink is cleared, so the form's own items stay
            // untouched.
            List<JSLinkedWorkItem> items = (List<JSLinkedWorkItem>) fieldModel.getData();
            List<JSLinkedWorkItem> clonedItems = new ArrayList<JSLinkedWorkItem>();
            for (JSLinkedWorkItem item : items) {
                JSLinkedWorkItem clonedItem = item.myClone();
                if (clonedItem.workitem != null) {
                    clonedItem.workitem = new JSWorkItem(clonedItem.workitem.getUri(), null);
                }
                clonedItem.mirrorLink = null;
                clonedItems.add(clonedItem);
            }
            changedValues.put(key, clonedItems);
        } else {
            super.processValueForSave(key, fieldModel, changedValues, createMode);
        }
    }
    
    @Override
    @NotNull
    public Map<String, Object> getValuesForSave(boolean createMode) {
        Map<String, Object> values = super.getValuesForSave(createMode);
        // On create, type and a non-empty assignee list are put in even if unmodified. An empty
        // assignee list is left out.
        if (createMode) {
            Object type = getFieldData("type");
            if (type != null) {
                values.put("type", type);
            }
            List assignees = (List) getFieldData("assignee");
            if (assignees != null && assignees.size() > 0) {
                values.put("assignee", assignees);
            }
        }
        return values;
    }

}
