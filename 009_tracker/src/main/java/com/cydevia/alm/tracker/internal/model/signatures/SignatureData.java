/*
 * Wraps a persisted structure holding one signature's data and exposes its fields through typed
 * getters. The verdict and signer role are written together. The target status and the action
 * label are not read straight from stored text: both are resolved against the work item or
 * document that owns the comment carrying the signature. getWorkflowObject picks that owner from
 * the parent object, and the last two getters depend on it.
 */
package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.model.signatures.ISignatureData;
import com.cydevia.alm.tracker.model.signatures.ISignatureVerdictOpt;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;
import com.cydevia.alm.tracker.workflow.config.IAction;
import com.cydevia.alm.tracker.workflow.config.IWorkflowConfig;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignatureData extends Structure implements ISignatureData {
        
    public SignatureData(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
        super(pobject, prototype, readOnly, data);
    }

    @Override
    public void setVerdictData(@Nullable String verdict, @Nullable String signerRole) {
        // A null verdict stores null, so passing null clears the stored verdict; the signer role
        // is overwritten either way.
        ISignatureVerdictOpt verdictOption = null;
        if (verdict != null) {
            // The raw verdict id is turned into an option of the "verdict" field's enumeration
            // before it is stored, so getVerdict can cast the stored value back.
            verdictOption = (ISignatureVerdictOpt)getEnumeration("verdict").wrapOption(verdict);
        }
        setValue("verdict", verdictOption);
        setValue("signerRole", signerRole);
    }

    @Override
    @Nullable
    public ISignatureVerdictOpt getVerdict() {
        return ((ISignatureVerdictOpt)getValue("verdict"));
    }

    @Override
    @Nullable
    public IStatusOpt getTargetStatus() {
        // Only the status id is stored; it is resolved to an option of the owner's "status"
        // enumeration each time this is called.
        String targetWorkflowStatusId = (String)getValue("targetStatusId");
        if (targetWorkflowStatusId == null) {
            return null;
        }

        IWorkflowObject workflowObject = getWorkflowObject();
        return ((IStatusOpt)workflowObject.getEnumerationOptionForField("status", targetWorkflowStatusId));
    }

    /**
     * Maps the parent object to its workflow owner: a comment gives its work item and a module
     * comment gives its module. Any other parent raises a RuntimeException naming the parent's
     * prototype.
     */
    @NotNull
    private IWorkflowObject getWorkflowObject() {
        IPObject parent = getPObject();
        IWorkflowObject workflowObject;
        if (parent instanceof IComment) {
            workflowObject = ((IComment)parent).getWorkItem();
        } else if (parent instanceof IModuleComment){
            workflowObject = ((IModuleComment)parent).getModule();
        } else {
            throw new RuntimeException("Unknown comment prototype: " + parent.getPrototype().getName());
        }
        return ObjectUtils.notNull(workflowObject);
    }

    @Override
    @Nullable
    public String getSignerRole() {
        return ((String)getValue("signerRole"));
    }

    @Override
    @Nullable
    public String getWorkflowActionId() {
        return ((String)getValue("workflowActionId"));
    }

    /**
     * Resolves the stored action id to the action's name through the owner's workflow
     * configuration. If there is no configuration or no action with that id, the raw id is
     * returned, so an action id "approve" with no matching action yields "approve".
     */
    @Override
    @Nullable
    public String getWorkflowActionLabel() {
        String workflowActionId = getWorkflowActionId();
        if (workflowActionId == null) {
            return null;
        }

        IWorkflowObject target = getWorkflowObject();
        IWorkflowConfig workflowConfig = target.getTrackerService().getWorkflowManager().getWorkflowConfig(target);
        if (workflowConfig != null) {
            IAction workflowAction = workflowConfig.getAction(workflowActionId);
            if (workflowAction != null) {
                return workflowAction.getName();
            }
        }

        return workflowActionId;
    }

    @Override
    @Nullable
    public IWorkflowSignature getWorkflowSignature() {
        return ((IWorkflowSignature)getValue("workflowSignature"));
    }

}
