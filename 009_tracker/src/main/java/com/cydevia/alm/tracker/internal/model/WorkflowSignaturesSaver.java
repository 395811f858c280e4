/*
 * Saves the modified workflow signatures of one workflow object. It uses the signature list and
 * status captured at construction, so a status change made on the object afterwards is not seen by
 * save. Signatures not yet persisted get the object attached as their owner before they are saved.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.internal.model.signatures.IInternalWorkflowSignature;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkflowSignaturesSaver {
    @NotNull
    private IWorkflowObject wfObject;
    @NotNull
    private List<IWorkflowSignature> workflowSignatures;
    @Nullable
    private IStatusOpt status;

    /**
     * Reads the signatures through the pseudo key, which throws for objects whose signature mode
     * is OFF.
     */
    public WorkflowSignaturesSaver(@NotNull IWorkflowObject wfObject) {
        this.wfObject = wfObject;
        this.workflowSignatures = (List) wfObject.getValue("workflowSignatures");
        this.status = wfObject.getStatus();
    }

    /**
     * Unmodified signatures are never saved. When the captured status is null, every unsaved
     * signature that was autocreated for some status is skipped, since equals against null fails.
     */
    public void save() {
        for (IWorkflowSignature workflowSignature : this.workflowSignatures) {
            if (workflowSignature.isModified()) {
                IInternalWorkflowSignature internalWorkflowSignature = (IInternalWorkflowSignature) workflowSignature;
                if (!workflowSignature.isPersisted()) {
                    IStatusOpt autocreatedForStatus = internalWorkflowSignature.getAutocreatedForStatus();
                    // An unsaved signature autocreated for a status other than the one captured at
                    // construction is skipped; later signatures in the list are still saved.
                    if (autocreatedForStatus != null && !autocreatedForStatus.equals(this.status)) {
                        continue;
                    }
                }

                // The owner reference is cleared and then set again, so a new signature ends up
                // pointing at this saver's object whatever it held before.
                if (!workflowSignature.isPersisted()) {
                    workflowSignature.setValue("workflowObject", null);
                    workflowSignature.setValue("workflowObject", this.wfObject);
                }

                workflowSignature.save();
            }
        }

    }
}
