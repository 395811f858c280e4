/*
 * Keeps the signature records of one workflow object in that object's "workflowSignatures" list
 * and finds them by target status. Lookup, addition and removal consider only open signatures
 * whose target status id matches, so a closed signature for a status does not stop a new one from
 * being added beside it. recalculateSignatureStates first ensures an open signature exists for
 * each status reached by a signed transition from the current status, then has every signature
 * recalculate its state and returns those new or modified. getSortedWorkflowSignatures gives a
 * read-only, ordered view without unresolvable entries.
 */
package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.model.signatures.ISignatureVerdictOpt;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignaturesManager;
import com.cydevia.alm.tracker.workflow.IWorkflowManager;
import com.cydevia.alm.tracker.workflow.config.IAction;
import com.cydevia.alm.tracker.workflow.config.ITransition;
import com.cydevia.alm.tracker.workflow.config.IWorkflowConfig;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages workflow signatures for multiple states from the configuration. </br>
 * See {@link IWorkflowSignature} for signature states and signature access modes <br/>
 * within single status.</br>
 * </br>
 * Signature objects are created when:</br>
 * 1. Workflow object enters the state where one of the transitions is signed</br>
 * 2. During the signing invocation (by user or performed automatically).</br>
 * 3. During signature recalculation initiated by workflow object on relevant events.
 */
public class WorkflowSignaturesManager<T extends IWorkflowSignature> implements IWorkflowSignaturesManager<T> {

    @NotNull
    protected final IWorkflowObject target;

    @NotNull
    private final Comparator<T> contextComparator = new Comparator<T>() {
        // Orders by "transitionDataRevision" first: a signature with a revision sorts before one
        // without, and differing revisions compare as integers, so "3" against "10" gives -7 and
        // "3" comes first; a revision that is not a number makes parseInt throw.
        @Override
        public int compare(T c1, T c2) {

            String revision1 = (String) c1.getValue("transitionDataRevision");
            String revision2 = (String) c2.getValue("transitionDataRevision");

            if (revision1 != null && revision2 == null) {
                return -1;
            }
            if (revision1 == null && revision2 != null) {
                return 1;
            }
            if (revision1 != null && revision2 != null && !revision1.equals(revision2)) {
                return (Integer.parseInt(revision1) - Integer.parseInt(revision2));
            }

            // Reached when both revisions are null or equal; then the target status sequence
            // numbers decide, and if either status is null the pair counts as equal.
            IStatusOpt targetStatus = c1.getTargetStatus();
            IStatusOpt otherTargetStatus = c2.getTargetStatus();

            if (targetStatus != null && otherTargetStatus != null) {
                return targetStatus.getSequenceNumber() - otherTargetStatus.getSequenceNumber();
            }
            return 0;
        }
    };

    /**
     * Prototype name handed to the data service when addWorkflowSignature creates a new signature
     * instance.
     */
    @NotNull
    private final String wfSignatureProto;


    public WorkflowSignaturesManager(@NotNull IWorkflowObject target, @NotNull String wfSignatureProto) {
        this.target = target;
        this.wfSignatureProto = wfSignatureProto;
    }

    @NotNull
    public IWorkflowObject getTarget() {
        return target;
    }

    @Override
    @NotNull
    public List<T> getSortedWorkflowSignatures() {
        // Works on a copy so that filtering and sorting leave the target's own list untouched.
        List<T> contexts = new ArrayList<>(getRawWorkflowSignatures());

        // unresolvable signatures are not shown
        Iterator<T> iterator = contexts.iterator();
        while (iterator.hasNext()) {
            T context = iterator.next();
            if (context.isUnresolvable()) {
                iterator.remove();
            }
        }

        // Collections.sort is stable, so signatures the comparator treats as equal keep their
        // order from the raw list.
        Collections.sort(contexts, contextComparator);
        return Collections.unmodifiableList(contexts);
    }

    @NotNull
    private List<T> getRawWorkflowSignatures() {
        // Unchecked cast of the live list; adding to or removing from it changes the target's
        // value directly.
        return (List<T>) target.getValue("workflowSignatures");
    }

    @Override
    @NotNull
    @SneakyThrows
    public T addWorkflowSignature(@NotNull IStatusOpt targetStatus) {
        // Reuses an open signature for the status if one exists, so repeated calls create at most
        // one; a closed signature for the same status does not count and leads to a new one.
        T workflowSignature = getWorkflowSignature(targetStatus);
        if (workflowSignature == null) {

            // The new signature is linked to the target object and its project before it joins the
            // list.
            T newSignature = (T) target.getDataSvc().createInstance(wfSignatureProto);
            ((WorkflowSignature) newSignature).setWorkflowObject(getTarget());
            newSignature.setValue("project", getTarget().getProject());
            newSignature.setValue("workflowObject", getTarget());

            getRawWorkflowSignatures().add(newSignature);

            // The target status is set inside WorkflowSignatureCreationContext so that code
            // reacting to the change can tell initial creation apart via isIn();
            // try-with-resources closes the context even if setValue throws.
            try (WorkflowSignatureCreationContext ctx = new WorkflowSignatureCreationContext()) {
                newSignature.setValue("targetStatusId", targetStatus.getId());
            }
            workflowSignature = newSignature;
        }
        return workflowSignature;
    }

    @Override
    @Nullable
    public T getWorkflowSignature(@NotNull IStatusOpt targetStatus) {
        // The first matching signature in list order wins if several open ones share a status.
        for (T signatureContext : getRawWorkflowSignatures()) {
            if (isOpen(signatureContext) && hasStatus(signatureContext, targetStatus)) {
                return signatureContext;
            }
        }
        return null;
    }

    @Override
    public void removeWorkflowSignature(@NotNull IStatusOpt targetStatus) {
        // Removes every open signature for the status, not only the first; closed ones stay.
        Iterator<T> iterator = getRawWorkflowSignatures().iterator();
        while (iterator.hasNext()) {
            T signatureContext = iterator.next();
            if (isOpen(signatureContext) && hasStatus(signatureContext, targetStatus)) {
                iterator.remove();
            }
        }
    }

    private boolean isOpen(@NotNull T signatureContext) {
        return !signatureContext.getSignatureState().isClosed();
    }


    /**
     * Compares status ids; a signature with no target status never matches.
     */
    private boolean hasStatus(@NotNull T signatures, @NotNull IStatusOpt targetStatus) {
        IStatusOpt status = signatures.getTargetStatus();
        if (status != null && status.getId().equals(targetStatus.getId())) {
            return true;
        }
        return false;
    }


    @Override
    @NotNull
    public IEnumeration<ISignatureVerdictOpt> getVerdictEnumeration() {
        // The "signature-verdict" enumeration is resolved in the target object's context.
        IEnumType enumId = TypeFactory.getInstance().getEnumType("signature-verdict");
        return target.getDataSvc().getEnumerationForEnumId(enumId, target.getContextId());
    }

    @NotNull
    public IPObjectList<IWorkflowSignature> recalculateSignatureStates() {
        // A set, so a signature that is both newly created and modified is returned once.
        Set<IWorkflowSignature> modifiedSignatures = new HashSet<>();
        modifiedSignatures.addAll(ensureCurrentWorkflowSignatures());
        for (T context : getRawWorkflowSignatures()) {
            WorkflowSignature workflowSignature = (WorkflowSignature) context;
            // Every signature in the list is recalculated, closed or unresolvable ones included.
            workflowSignature.recalculateSignatureState();
            if (context.isModified()) {
                modifiedSignatures.add(workflowSignature);
            }
        }

        // Raw-typed list built from the set, so the order of the returned signatures is not
        // defined.
        return (IPObjectList) new PObjectList(getTarget().getDataSvc(), new ArrayList(modifiedSignatures));
    }

    @NotNull
    private Collection<IWorkflowSignature> ensureCurrentWorkflowSignatures() {
        // Stays empty when the target has no workflow configuration or no current status.
        Collection<IWorkflowSignature> createdSignatures = new ArrayList<>();

        IWorkflowManager workflowManager = target.getTrackerService().getWorkflowManager();
        IWorkflowConfig workflowConfig = workflowManager.getWorkflowConfig(target);
        if (workflowConfig != null) {
            for (IStatusOpt nextSecureState : getNextSecureStatuses(workflowConfig)) {
                // ensure a wfSignature exists for each signed transition from the current status
                boolean added = getWorkflowSignature(nextSecureState) == null;
                // Whether the signature is new is decided before this call, since
                // addWorkflowSignature returns an existing open signature unchanged; only new ones
                // are marked as autocreated for the current status.
                IWorkflowSignature signature = addWorkflowSignature(nextSecureState);
                if (added) {
                    ((IInternalWorkflowSignature) signature).setAutocreatedForStatus(target.getStatus());
                }
                // Any signature not yet persisted is reported, including an existing one created
                // earlier and still unsaved.
                if (!signature.isPersisted()) {
                    createdSignatures.add(signature);
                }
            }
            return createdSignatures;
        }

        return createdSignatures;
    }

    @NotNull
    private Set<IStatusOpt> getNextSecureStatuses(@NotNull IWorkflowConfig workflowConfig) {
        Set<IStatusOpt> nextSecureStates = new HashSet<>();

        IStatusOpt status = target.getStatus();

        // Without a current status there are no outgoing transitions, so the set stays empty.
        if (status != null) {
            String fromStatusId = status.getId();
            for (ITransition transition : workflowConfig.getTransitions()) {
                // Only transitions leaving the current status count, matched by status id.
                if (transition.getFromState().equals(fromStatusId)) {
                    IAction action = workflowConfig.getAction(transition.getActionId());
                    // Transitions whose action id resolves to no action are skipped.
                    if (action != null && action.getSignaturesConfiguration().areSignaturesEnabled()) {
                        // The target state id is turned into the "status" option; the set
                        // collapses several signed transitions that lead to the same status.
                        nextSecureStates.add((IStatusOpt) target.getEnumerationOptionForField("status", transition.getToState()));
                    }
                }
            }

            return nextSecureStates;
        }
        return nextSecureStates;
    }

}
