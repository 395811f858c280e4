/*
 * Converts workflow objects for the web client and replaces the plain status enum with a list of
 * workflow actions when workflow actions are in use. Current status, available actions and
 * disabled unavailable actions are collected into the status field's allowed values, in that
 * order. Each action carries operations that clear or require fields and lock the type field. New
 * objects also get the initial action's operations and may get a default status. A PDI filters
 * configuration, when one resolves for the UI role, then adds a filter operation to every listed
 * action.
 */
package com.cydevia.alm.tracker.web.server.transformer;

import com.cydevia.alm.portal.web.shared.layouts.sections.SourceFiltering;
import com.cydevia.alm.tracker.internal.model.signatures.ESignaturesManager;
import com.cydevia.alm.tracker.model.IWorkflowAction;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.web.internal.server.FiltersConfig;
import com.cydevia.alm.tracker.web.internal.server.PDIConfigResolver;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkflowAction;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkflowObject;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.portal.shared.forms.condition.IOperation;
import com.cydevia.portal.shared.forms.condition.OperationClearField;
import com.cydevia.portal.shared.forms.condition.OperationSetFieldReadOnly;
import com.cydevia.portal.shared.forms.condition.OperationSetFieldRequired;
import com.cydevia.portal.shared.forms.condition.OperationSetWorkflowActionFilter;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.model.IEnumType;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WorkflowObjectTransformer extends AbstractTransformer {

    private static final Logger logger = Logger.getLogger(WorkflowObjectTransformer.class);

    /**
     * When false, status is rendered by the superclass like any other enum field.
     */
    protected boolean usesWorkflowActions;
	/**
	 * Returned for the type field by isFieldReadOnly, bypassing the superclass rule for that
	 * field.
	 */
	private boolean typeReadonly;
	
    public WorkflowObjectTransformer(@NotNull IWorkflowObject target) {
        // Both flags default to true: workflow actions are used and type is read-only.
        this(target, true, true);
    }
    
	public WorkflowObjectTransformer(@NotNull IWorkflowObject target, boolean usesWorkflowActions, boolean typeReadonly) {
		super(target);
        	this.usesWorkflowActions = usesWorkflowActions;
        	this.typeReadonly = typeReadonly;
	}

    @NotNull
    protected IWorkflowObject getTarget() {
        return (IWorkflowObject) this.object;
    }

    @Override
    protected void transformEnumToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues, IEnumType type, IEnumOption value, String uiRole) {
        // The action list is built only for the status field, with workflow actions enabled and
        // allowed values requested; every other case takes the normal enum path.
        if (!"status".equals(fieldId) || !this.usesWorkflowActions || !addAllowedValues) {
            super.transformEnumToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, type, value, uiRole);
        } else {
            if (addEditorInfo) {
                jsObject.setEditorEnum(fieldId, JSEditorEnum.JSStatusEditor);
            }
            // If the field cannot be read, neither allowed values nor a value is set for status.
            if (canReadField(fieldId)) {
                JSWorkflowAction jsCurrentStatus = null;
                if (value != null) {
                    jsCurrentStatus = (JSWorkflowAction) transformEnumValueToJS(value);
                }
                IAllowedValues list = new ListAllowedValues(new ArrayList());
                if (jsCurrentStatus != null) {
                    list.get().add(jsCurrentStatus);
                }
                // A new object that already has a status gets no actions, only its current status;
                // persisted objects and objects without a status get the full action lists.
                if (this.object.isPersisted() || value == null) {
                    IWorkflowAction[] availableActions;
                    for (IWorkflowAction availableAction : availableActions = this.getTarget().getAvailableActions()) {
                        // Each action is converted in its own try block, so a failing action is
                        // logged and left out while the rest are still listed.
                        try {
                            Object object = convertWorkflowAction(availableAction);
                            list.get().add((JSWorkflowAction) object);
                        } catch (Throwable e1) {
                            logger.error("Error transforming workflow action '" + availableAction.getNativeActionId() + "' of " + this.getTarget().getLocalId().getObjectName(), e1);
                        }
                    }
                    Map<IWorkflowAction, String> unavailable = this.getTarget().getUnavailableActions();
                    for (IWorkflowAction action : unavailable.keySet()) {
                        // Null keys in the unavailable map are skipped.
                        if (action == null) continue;
                        try {
                            JSWorkflowAction jsAction = convertWorkflowAction(action);
                            // Unavailable actions stay visible but disabled, with the map value as
                            // the reason shown.
                            jsAction.setDisabled(true);
                            jsAction.setDisabledMessage(unavailable.get(action));
                            list.get().add(jsAction);
                        } catch (Throwable e1) {
                            logger.error("Error transforming unavailable workflow action '" + action.getNativeActionId() + "' of " + this.getTarget().getLocalId().getObjectName(), e1);
                        }
                    }
                }
                if (!this.object.isPersisted()) {
                    // used only for create dialog
                    JSWorkflowObject jsWF = (JSWorkflowObject) jsObject;
                    jsWF.setInitialWorkflowActionOperations(this.getInitialWorkflowActionOperations());
                }
                jsObject.setAllowedValues(fieldId, list);
                // A new object without a status defaults to the first entry. Example: available
                // actions A and B give the list [A, B] and the value A; with no available actions,
                // the first unavailable (disabled) action would be picked.
                if (!this.object.isPersisted() && jsCurrentStatus == null && !list.get().isEmpty()) {
                    jsCurrentStatus = (JSWorkflowAction) list.get().get(0);
                }
                jsObject.setValue(fieldId, (Object) jsCurrentStatus);
                // Without PDI permission the caller's role is ignored and the filter configuration
                // is looked up for "_default".
                if (!this.trackerService.getTrackerPolicy().canUsePDI())
                    uiRole = "_default";
                FiltersConfig filtersConfig = PDIConfigResolver.getFiltersConfig(uiRole, this.getTarget());
                if (filtersConfig != null) {
                    WorkflowObjectTransformer.prepareWorkflowActionFilter(jsObject, filtersConfig, !this.object.isPersisted());
                }
            }
        }
    }

    /**
     * Reads back the status allowed values set just before, so it must run after setAllowedValues.
     * On create every action gets the filter looked up with null; otherwise each action's own
     * filter is used. The filter is appended to the action's operations, and a missing list is
     * created first.
     */
    private static void prepareWorkflowActionFilter(@NotNull IJSUIObject jsObject, @NotNull FiltersConfig filtersConfig, boolean isCreate) {
        @SuppressWarnings("unchecked")
		IAllowedValues wfActions = jsObject.getAllowedValues("status");
        if (wfActions == null || wfActions.get() == null) {
            return;
        }
        for (Object wf : wfActions.get()) {
            JSWorkflowAction wfAction = (JSWorkflowAction) wf;
            SourceFiltering wfActionFiltering = filtersConfig.getFilterFor(isCreate ? null : wfAction);
            if (wfAction.operations == null) {
                wfAction.operations = new ArrayList<IOperation>();
            }
            OperationSetWorkflowActionFilter filter = new OperationSetWorkflowActionFilter(wfActionFiltering);
            wfAction.operations.add(filter);
        }
    }

    @NotNull
    public static JSWorkflowAction convertWorkflowAction(@NotNull IWorkflowAction action) {
        JSWorkflowAction workflowAction = new JSWorkflowAction();
        workflowAction.actionId = action.getActionId();
        workflowAction.name = Localization.getString("form.workitem.message.performWorkflowAction", action.getActionName());
        workflowAction.nativeActionId = action.getNativeActionId();
        workflowAction.iconURL = AbstractTransformer.getEnumIconUrl(action.getTargetStatus());
        ArrayList<IOperation> operations = WorkflowObjectTransformer.getWorkflowActionOperations(action);
        operations.add(new OperationSetFieldReadOnly("type"));
        workflowAction.operations = operations;
        workflowAction.setRequiresESignature(ESignaturesManager.getInstance().isSignatureRequired(action));
        return workflowAction;
    }

    @Nullable
    public ArrayList<IOperation> getInitialWorkflowActionOperations() {
        // Returns null when the object has no initial action.
        IWorkflowAction initialAction = this.getTarget().getInitialAction();
        if (initialAction != null) {
            return WorkflowObjectTransformer.getWorkflowActionOperations(initialAction);
        }
        return null;
    }

    @NotNull
    public static ArrayList<IOperation> getWorkflowActionOperations(@NotNull IWorkflowAction action) {
        ArrayList<IOperation> operations = new ArrayList<IOperation>();
        String[] cleanedFeatures = action.getCleanedFeatures();
        for (String cleanedFeature : cleanedFeatures) {
            operations.add(new OperationClearField(cleanedFeature));
        }
        String[] requiredFeatures = action.getRequiredFeatures();
        for (String requiredFeature : requiredFeatures) {
            operations.add(new OperationSetFieldRequired(requiredFeature));
        }
        return operations;
    }
    
    @Override
    protected boolean isFieldReadOnly(String id, boolean isCalculated) {
		if ("type".equals(id)) {
	    	return this.typeReadonly;
		}
	
		return super.isFieldReadOnly(id, isCalculated);
	}
    
    @NotNull
    protected IWorkflowObject getWorkflowObject() {
        // Same cast as getTarget.
        return (IWorkflowObject) this.object;
    }

}
