/*
 * Persistent object holding the signatures collected for one transition of a workflow object
 * toward a target status, together with the derived state of that collection. Writes are gated in
 * checkCanSetKey, which keeps a closed signature read-only and lets signatureState change only
 * inside a recalculation context or to obsolete. State is derived by calculateState, mostly by the
 * workflow manager, and stored on save; the getValue override also serves signatures and
 * signatureState, so readers get the derived view. The inner referee checks each added or removed
 * signature against the current user's sign and manage permissions, and a verdict also needs a
 * SignedContext on the thread.
 */
package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.internal.model.UniqueObject;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.model.IWorkflowObjectPermissions;
import com.cydevia.alm.tracker.model.signatures.ISignature;
import com.cydevia.alm.tracker.model.signatures.ISignatureStateOpt;
import com.cydevia.alm.tracker.model.signatures.ISignatureVerdictOpt;
import com.cydevia.alm.tracker.workflow.IWorkflowManager;
import com.cydevia.alm.tracker.workflow.config.IAction;
import com.cydevia.alm.tracker.workflow.config.IWorkflowConfig;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.ISecurityReferee;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WorkflowSignature extends UniqueObject implements IInternalWorkflowSignature {

    /**
     * The default repository, used only to compare revision identifiers when looking for the
     * transition revision.
     */
    private IRepositoryInfo repository;

    /** used as cache only */
    private IWorkflowObject workflowObject;

    /**
     * Held in this field only, not among the object's keys, so it is not read or written through
     * getValue or setValue.
     */
    @Nullable
    private IStatusOpt autocreatedForStatus;

    public WorkflowSignature(@NotNull IDataService dataSvc, @NotNull IRepositoryService repoService, @NotNull IPrototype prototype) {
        super(dataSvc, prototype);
        init(repoService);
    }

    public WorkflowSignature(@NotNull IDataService dataSvc, @NotNull IRepositoryService repoService, @NotNull SubterraURI uri) {
        super(dataSvc, uri);
        init(repoService);
    }

    public WorkflowSignature(@NotNull IDataService dataSvc, @NotNull IRepositoryService repoService, @NotNull IDataObject dao) {
        // Reuses the stored data object's own ID so that this wrapper and the data share one
        // identity.
        super(dataSvc, dao.getId(), dao);
        init(repoService);
    }

    private void init(@NotNull IRepositoryService repoService) {
        // Resolved once per instance, in every constructor, before any revision comparison can
        // need it.
        this.repository = ObjectUtils.notNull(repoService.getRepository("default"));
    }

    @Override
    public void setAutocreatedForStatus(@Nullable IStatusOpt status) {
        autocreatedForStatus = status;
    }

    @Override
    @Nullable
    public IStatusOpt getAutocreatedForStatus() {
        return autocreatedForStatus;
    }

    @Override
    protected void checkCanSetKey(String key, Object value) {
        // workflowObject and project stay settable even on a closed signature.
        if (!"workflowObject".equals(key) && !"project".equals(key)) {
            if (isClosed()) {
                // A closed signature still accepts its first targetStatusId and a move to another
                // closed state; any other write throws.
                boolean isInitialization = "targetStatusId".equals(key) && getValue("targetStatusId") == null;
                boolean isClosedState = "signatureState".equals(key) && value != null && ((ISignatureStateOpt) value).isClosed();
                if (!isInitialization && !isClosedState) {
                    throw new IllegalStateException("Closed signature context cannot be modified.");
                }
            }
        }

        if ("targetStatusId".equals(key)) {
            // The target status is fixed once persisted; before that, a write inside a
            // WorkflowSignatureCreationContext returns here and skips the remaining checks,
            // including the superclass check.
            if (isPersisted()) {
                throw new IllegalStateException("It is not allowed to set target status when the workflow signature is already persisted.");
            }
            if (WorkflowSignatureCreationContext.isIn()) {
                return;
            }
        }

        if ("signatureState".equals(key)) {
            String newStateId = value != null ? ((ISignatureStateOpt) value).getId() : null;
            // Any state other than obsolete, null included, may be written only during
            // recalculation, which returns early and skips the superclass check; obsolete goes on
            // to super.checkCanSetKey.
            if (!"obsolete".equals(newStateId)) {
                if (!WorkflowSignatureRecalculationContext.isIn()) {
                    throw new IllegalStateException("It is not allowed to set signature state, it can only be recalculated.");
                }
                return;
            }
        }

        super.checkCanSetKey(key, value);
    }

    @Override
    public ISecurityReferee getSecurityReferee(String key) {
        ISecurityReferee securityReferee = super.getSecurityReferee(key);

        // For the signatures key the inherited referee is replaced, not combined, by
        // SignaturesSecurityReferee.
        if ("signatures".equals(key)) {
            return new SignaturesSecurityReferee();
        }

        return securityReferee;
    }

    public void setWorkflowObject(@NotNull IWorkflowObject workflowObject) {
        // Caches the owning object so getWorkflowObject skips reading the workflowObject key;
        // nothing here clears it.
        this.workflowObject = workflowObject;
    }

    @Override
    @NotNull
    public IWorkflowObject getWorkflowObject() {
        if (workflowObject != null) {
            return workflowObject;
        }
        return (IWorkflowObject) getValue("workflowObject");
    }

    @Override
    public boolean isClosed() {
        // A recorded transition data revision closes the signature whatever its state; otherwise
        // only a stored state flagged closed does, since the saved value is read here, not the
        // recalculated one.
        if (getTransitionDataRevision() != null) {
            return true;
        }

        ISignatureStateOpt savedState = getSavedSignatureState();
        if (savedState != null && savedState.isClosed()) {
            return true;
        }
        return false;
    }

    @Override
    @Nullable
    public IStatusOpt getTargetStatus() {
        String targetStatusId = getTargetStatusId();
        if (targetStatusId == null) {
            return null;
        }

        // The ID is resolved against the owning object's status field, so it yields an option of
        // that object's status enumeration.
        return (IStatusOpt) getWorkflowObject().getEnumerationOptionForField("status", targetStatusId);
    }

    @Nullable
    private String getTargetStatusId() {
        return (String) getValue("targetStatusId");
    }

    @Override
    @Nullable
    public String getTransitionRevision() {
        // Null while no transition is recorded; once one is, a missing newer revision in the
        // owner's history is an error.
        String transitionDataRevision = getTransitionDataRevision();
        if (transitionDataRevision == null) {
            return null;
        }

        String transitionRevision = getFirstNewerRevisionFromHistory(transitionDataRevision);
        if (transitionRevision == null) {
            throw new IllegalStateException("Revision newer than the transition data revision was not found: " + transitionDataRevision);
        }
        return transitionRevision;
    }

    @Nullable
    private String getFirstNewerRevisionFromHistory(@NotNull String referenceRevision) {
        IPObjectList<IPObject> history = getDataSvc().getObjectHistory(getWorkflowObject());
        for (IPObject revision : history) {
            String revId = revision.getRevision();
            // Returns the first entry, in the history's iteration order, for which
            // compareRevisions(reference, entry) is negative; with history r3, r6, r8 and
            // reference r5, r3 is passed over and r6 is returned.
            if (repository.compareRevisions(referenceRevision, revId) < 0) {
                return revId;
            }
        }
        return null;
    }

    @Nullable
    private String getTransitionDataRevision() {
        return (String) getValue("transitionDataRevision");
    }

    @NotNull
    @SuppressWarnings("unchecked")
    @Override
    public List<ISignature> getSignatures() {
        // Goes through the getValue override, so on a closed signature the list is unmodifiable
        // and adding or removing throws UnsupportedOperationException.
        return (List<ISignature>) getValue("signatures");
    }

    @NotNull
    @Override
    public ISignature addSignature(@NotNull IUser user) {
        // A user who already has a signature gets the existing one back unchanged, so the list
        // holds at most one entry per user ID.
        ISignature signature = getSignature(user);
        if (signature == null) {
            signature = createStructure();
            signature.setValue("signedBy", user);
            // New entries start as invited, which isVerdict treats as no verdict, so the referee
            // applies the invite and manage rules rather than the signing rules.
            signature.sign("invited");
            getSignatures().add(signature);
        }
        return signature;
    }

    @Nullable
    @Override
    public ISignature getSignature(@NotNull IUser user) {
        for (ISignature signature : getSignatures()) {
            // Matching is by user ID through sameUser.
            if (sameUser(user, signature.getSignedBy())) {
                return signature;
            }
        }
        return null;
    }

    @Override
    public void removeSignature(@NotNull IUser user) {
        // Removes every entry for the user, not just the first, through the iterator so the list
        // is not changed under a for-each loop.
        Iterator<ISignature> iter = getSignatures().iterator();
        while (iter.hasNext()) {
            ISignature signature = iter.next();
            if (sameUser(user, signature.getSignedBy())) {
                iter.remove();
            }
        }
    }

    @SuppressWarnings("unchecked")
    @NotNull
    private ISignature createStructure() {
        // Creates an embedded Signature structure owned by this object.
        return (Signature) getDataSvc().createStructureForTypeId(this, "Signature", null);
    }

    private boolean sameUser(@Nullable IUser userA, @Nullable IUser userB) {
        String idA = (userA != null) ? userA.getId() : null;
        String idB = (userB != null) ? userB.getId() : null;
        // Two null users, or two users with null IDs, count as the same.
        return ObjectUtils.equalsWithNull(idA, idB);
    }

    @Override
    public void resetSignatures() {
        List<ISignature> signatures = getSignatures();
        // Sets each entry back to the invited verdict; the stored state changes only on a later
        // save or recalculation.
        for (ISignature signature : signatures) {
            signature.sign("invited");
        }
    }

    @Override
    public Object getValue(String key) {
        if ("signatures".equals(key)) {
            @SuppressWarnings("unchecked")
            List<ISignature> signatures = (List<ISignature>) super.getValue("signatures");
            // A closed signature hands out an unmodifiable view, so callers cannot change its
            // list.
            if (isClosed()) {
                signatures = Collections.unmodifiableList(signatures);
            }
            return signatures;
        } else if ("signatureState".equals(key)) {
            // Reads of signatureState always go through getSignatureState and may yield a computed
            // value; getSavedSignatureState reads the stored one.
            return getSignatureState();
        }
        return super.getValue(key);
    }

    @Override
    public void save() {
        // Creating a signature needs at least one of modify-status, manage-signatures or sign
        // permission on the owner; saving an already persisted signature skips this check.
        if (!isPersisted()) {
            IWorkflowObjectPermissions workflowObjectCan = getWorkflowObject().can();
            if (!workflowObjectCan.modifyKey("status") && !workflowObjectCan.manageSignatures() && !workflowObjectCan.sign()) {
                throw createCannotManageSignaturesException();
            }
        }

        save(true);
    }

    @Override
    public void save(boolean recalculateState) {
        if (recalculateState) {
            // Recalculation runs before super.save so the stored state matches the signatures
            // being saved.
            recalculateSignatureState();
        }
        super.save();
    }

    @Nullable
    private ISignatureStateOpt getSavedSignatureState() {
        return (ISignatureStateOpt) super.getValue("signatureState");
    }

    @Override
    @NotNull
    public ISignatureStateOpt getSignatureState() {
        ISignatureStateOpt signatureState = getSavedSignatureState();
        // The stored state is used only while the object has no unsaved changes; if it is modified
        // or has no stored state, the state is computed afresh.
        if (signatureState != null && !isModified()) {
            return signatureState;
        }
        return calculateState();
    }

    @SneakyThrows
    @Override
    public void setObsolete(boolean obsolete) {
        if (obsolete) {
            IEnumeration<ISignatureStateOpt> stateEnum = getStateEnum();
            // Setting obsolete passes checkCanSetKey without a recalculation context; the verdict
            // comments are then marked resolved.
            setValue("signatureState", stateEnum.wrapOption("obsolete"));
            resolveVerdictComments();

        } else {
            String signatureStateId = getSignatureState().getId();
            if ("obsolete".equals(signatureStateId)) {
                // Clearing to null is not an obsolete write, so it needs the recalculation
                // context; it must come first because calculateState keeps returning obsolete
                // while obsolete is the saved value.
                try (WorkflowSignatureRecalculationContext context = new WorkflowSignatureRecalculationContext()) {
                    setValue("signatureState", null);
                    recalculateSignatureState();
                }
            }
        }
    }

    protected void resolveVerdictComments() {
        String targetStatusId = getTargetStatusId();
        // Without a target status the method returns without touching any comment.
        if (targetStatusId == null) {
            return;
        }

        for (ISignature signature : getSignatures()) {
            ICommentBase verdictComment = signature.getVerdictComment();
            if (verdictComment != null) {
                verdictComment.setResolvedComment(true);
                // Each verdict comment is saved at once, apart from this object's own save.
                verdictComment.save();
            }
        }
    }

    @SneakyThrows
    boolean recalculateSignatureState() {
        ISignatureStateOpt newState = calculateState();
        // Writes only when the computed state differs from the stored one and returns true only
        // then; equals is called on the new state, so a null stored state counts as a change.
        if (!newState.equals(getSavedSignatureState())) {
            try (WorkflowSignatureRecalculationContext context = new WorkflowSignatureRecalculationContext()) {
                setValue("signatureState", newState);
            }
            return true;
        }
        return false;
    }

    @NotNull
    private ISignatureStateOpt calculateState() {
        // Order matters: a stored obsolete state stays obsolete; a recorded transition gives done;
        // a missing target status gives obsolete; otherwise the workflow manager decides from the
        // owner, target status and signatures. For example, no stored state with a transition data
        // revision set gives done.
        IEnumeration<ISignatureStateOpt> stateEnum = getStateEnum();

        ISignatureStateOpt signatureState = getSavedSignatureState();
        String signatureStateId = signatureState != null ? signatureState.getId() : null;

        if ("obsolete".equals(signatureStateId)) {
            return stateEnum.wrapOption("obsolete");
        }

        if (getTransitionDataRevision() != null) {
            return stateEnum.wrapOption("done");
        }

        String targetStatusId = getTargetStatusId();
        if (targetStatusId == null) {
            return stateEnum.wrapOption("obsolete");
        }

        IWorkflowManager workflowManager = getWorkflowObject().getTrackerService().getWorkflowManager();
        return workflowManager.calculateSignatureState(getWorkflowObject(), targetStatusId, getSignatures());
    }

    @NotNull
    private IEnumeration<ISignatureStateOpt> getStateEnum() {
        // The state enumeration comes from the owning object's project.
        IEnumeration<ISignatureStateOpt> stateEnum = getWorkflowObject().getProject().getSignatureStateEnum();
        return stateEnum;
    }

    /**
     * Referee for the signatures list; it reads permissions from the owning object on every check.
     */
    private class SignaturesSecurityReferee implements ISecurityReferee {

        @NotNull
        protected IWorkflowObjectPermissions can() {
            // Uses the cached workflow object when set, otherwise the stored one.
            return getWorkflowObject().can();
        }

        @Override
        public void checkModify(Object owner, Object oldValue, Object newValue) {
            // A replacement is checked as removal of the old entry plus addition of the new one; a
            // change that involves no signature is not checked.
            if (oldValue instanceof ISignature || newValue instanceof ISignature) {
                checkRemove(owner, oldValue);
                checkAdd(owner, newValue);
            }
        }

        @Override
        public void checkAdd(Object owner, Object value) {
            ISignature newSignature = (ISignature) value;

            // A signature with a real verdict must belong to the current user, who needs sign
            // permission and must be inside a SignedContext.
            if (isVerdict(newSignature)) {
                if (!isCurrentUserSignature(newSignature)) {
                    throw new IllegalStateException("It is not allowed to sign on behalf of another user.");
                }

                checkCanSign();
                checkSigned();

            } else {
                // For a non-verdict entry, a user without manage permission may still add their
                // own entry with sign permission; every other case needs manage permission.
                if (isCurrentUserSignature(newSignature) && !can().manageSignatures()) {
                    checkCanSign();
                } else {
                    checkCanManageSignatures();
                }
            }
        }

        private boolean isVerdict(ISignature signature) {
            ISignatureVerdictOpt verdict = signature.getVerdict();
            // A missing verdict and an invited one both count as no verdict.
            if (verdict == null || verdict.getId().equals("invited")) {
                return false;
            }

            return true;
        }

        @Override
        public void checkRemove(Object owner, Object value) {
            ISignature oldSignature = (ISignature) value;
            // Removal follows the same rule as adding a non-verdict entry.
            if (isCurrentUserSignature(oldSignature) && !can().manageSignatures()) {
                checkCanSign();
            } else {
                checkCanManageSignatures();
            }
        }

        private void checkCanSign() {
            if (!can().sign()) {
                throw createCannotSignException();
            }
        }

        private void checkCanManageSignatures() {
            if (!can().manageSignatures()) {
                throw createCannotManageSignaturesException();
            }
        }

        private boolean isCurrentUserSignature(@NotNull ISignature signature) {
            IUser signedBy = signature.getSignedBy();
            String signatureUserId = (signedBy != null) ? signedBy.getId() : null;
            String currentUserId = getWorkflowObject().getDataSvc().getSecurityService().getCurrentUser();
            // Compares with the current user's ID from the security service; a signature with no
            // signer never matches.
            return currentUserId.equals(signatureUserId);
        }

        private void checkSigned() {
            if (!SignedContext.isIn()) {
                IWorkflowObject workflowObject = getWorkflowObject();
                String protoLabel = workflowObject.getPrototype().getLabel();
                // The error names the operation by the owner's prototype label and ID.
                throw SignedContext.createNotSignedException(Localization.getString("core.signatures.operation.workflowTransition", new String[] { protoLabel, workflowObject.getId() }));
            }
        }
    }

    @Nullable
    protected IAction getTargetAction() {
        IWorkflowObject workflowObject = getWorkflowObject();
        IWorkflowConfig workflowConfig = workflowObject.getTrackerService().getWorkflowManager().getWorkflowConfig(workflowObject);

        String targetStatusId = getTargetStatusId();
        IStatusOpt status = workflowObject.getStatus();
        if (workflowConfig != null && targetStatusId != null) {
            // The action is looked up from the current status, or null when there is none, to the
            // target; without a workflow config or target status the result is null.
            return workflowConfig.getTransitionAction((status != null) ? status.getId() : null, targetStatusId);
        }
        return null;
    }

    @Override
    @NotNull
    public String getLabel() {
        String label = null;
        IAction targetAction = getTargetAction();
        IStatusOpt targetStatus = getTargetStatus();
        // The action name is used only while the state is active; otherwise the label falls back
        // to the target status name, then its ID, then an empty string.
        if (getSignatureState().isActive() && targetAction != null) {
            label = targetAction.getName();
        }
        if (label == null && targetStatus != null) {
            String statusName = targetStatus.getName();
            label = (statusName != null) ? statusName : targetStatus.getId();
        }
        return (label != null) ? label : "";
    }

    protected void removeVerdictCommentReference(@NotNull Structure signatureStructure) {
        // Drops the verdict comment reference straight from the raw structure data, bypassing
        // setValue and its checks.
        signatureStructure.getRawData().remove("verdictComment");
    }

    protected void removeRevisionsFromReferences(@NotNull Structure structure) {
        Map<String, Object> rawData = structure.getRawData();
        // Each value that is a SubterraURI is replaced by its revision-free form; other values are
        // left as they are.
        for (Map.Entry<String, Object> entry : rawData.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof SubterraURI) {
                rawData.put(entry.getKey(), removeRevision((SubterraURI) value));
            }
        }
    }

    @NotNull
    private SubterraURI removeRevision(@NotNull SubterraURI uri) {
        IObjectId objectId = getDataSvc().getObjectIdForSubterraURI(uri);
        ILocalId localId = objectId.getLocalId();
        // A URI without a revision is returned as it is; otherwise it is rebuilt from the same
        // context ID and the local ID with its revision removed.
        if (localId.getRevision() == null) {
            return uri;
        }
        localId = localId.removeRevision();
        objectId = ObjectId.getCrossContextObjectId(objectId.getContextId(), localId);
        return getDataSvc().getSubterraURIForObjectId(objectId);
    }

}
