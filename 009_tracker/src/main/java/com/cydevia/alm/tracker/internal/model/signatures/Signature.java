/*
 * A single signer entry stored as a Structure inside a workflow signature object, with its
 * accessors mapped to the keys verdict, signedBy, verdictTime, signedRevision, signerRole and
 * verdictComment. setValue rejects every change once the owning context is closed. checkModify
 * then applies per-key rules: a user fills in only their own entry and needs sign permission,
 * another user's entry can only be cleared with manage-signatures permission, and a real verdict
 * or its time and revision also needs an active SignedContext.
 */
package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.model.IWorkflowObjectPermissions;
import com.cydevia.alm.tracker.model.signatures.ISignature;
import com.cydevia.alm.tracker.model.signatures.ISignatureVerdictOpt;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Signature extends Structure implements ISignature {

    @NotNull
    private IInternalWorkflowSignature workflowSignature;

    public Signature(@NotNull IPObject pobject, @NotNull IStructType prototype, boolean readOnly, @NotNull Map data) {
        super(pobject, prototype, readOnly, data);
        // The owner is cast once at construction, so pobject must implement
        // IInternalWorkflowSignature.
        workflowSignature = (IInternalWorkflowSignature) pobject;
    }

    private IWorkflowSignature getWorkflowSignature() {
        return (IWorkflowSignature) getPObject();
    }

    @Override
    @Nullable
    public ISignatureVerdictOpt getVerdict() {
        return (ISignatureVerdictOpt) getValue("verdict");
    }

    @Override
    public void setVerdict(@NotNull ISignatureVerdictOpt newVerdict) {
        setValue("verdict", newVerdict);
    }

    @Override
    @Nullable
    public IUser getSignedBy() {
        return (IUser) getValue("signedBy");
    }

    @Override
    public ISignature sign(@NotNull String newVerdictId) {
        // Unknown ids wrap to a phantom option and are rejected before any value changes.
        ISignatureVerdictOpt newVerdict = (ISignatureVerdictOpt) getEnumeration("verdict").wrapOption(newVerdictId);
        if (newVerdict.isPhantom()) {
            throw new IllegalArgumentException("newVerdictId is unknown: " + newVerdictId);
        }
        setVerdict(newVerdict);
        // "invited" counts as no verdict, so time and revision are cleared. Any other verdict
        // stamps the current time and the workflow object's data revision. Each write goes through
        // setValue and its checks.
        if (!"invited".equals(newVerdictId)) {
            setValue("verdictTime", new Date());
            setValue("signedRevision", getWorkflowSignature().getWorkflowObject().getDataRevision());
        } else {
            setValue("verdictTime", null);
            setValue("signedRevision", null);
        }
        return this;
    }

    @Override
    public void setSignedRevision(@Nullable String revision) {
        setValue("signedRevision", revision);
    }

    @Override
    @Nullable
    public String getSignedRevision() {
        return (String) getValue("signedRevision");
    }

    @Override
    @Nullable
    public Date getVerdictTime() {
        return (Date) getValue("verdictTime");
    }

    @Nullable
    @Override
    public String getSignerRole() {
        return (String) getValue("signerRole");
    }

    @Override
    public void setSignerRole(@Nullable String title) {
        setValue("signerRole", title);
    }

    @Override
    public void setValue(String key, Object value) {
        // This check covers every key, including the verdictComment and signerRole setters.
        if (getWorkflowSignature().isClosed()) {
            throw new IllegalStateException("Signature from a closed signature context cannot be modified.");
        }
        super.setValue(key, value);
    }

    @Override
    public void setVerdictComment(@Nullable ICommentBase comment) {
        setValue("verdictComment", comment);
    }

    @Nullable
    @Override
    public ICommentBase getVerdictComment() {
        return (ICommentBase) getValue("verdictComment");
    }

    @Override
    protected void checkModify(@NotNull String key, @Nullable Object oldValue, @Nullable Object newValue) {
        // signedBy can be set only once and not after a verdict. Assigning yourself needs sign
        // permission unless you can manage signatures; assigning someone else needs manage
        // permission.
        if ("signedBy".equals(key)) {
            IUser signer = (IUser) newValue;
            if (oldValue != null) {
                throw new IllegalStateException("It is not allowed to change signed by user in a signature.");
            }
            if (isVerdict(getVerdict())) {
                throw new IllegalStateException("It is not allowed to set signed by user in a signature that already has verdict.");
            }
            if (isCurrentUser(signer)) {
                if (!can().manageSignatures()) {
                    checkCanSign();
                }
            } else {
                checkCanManageSignatures();
            }
        } else if ("verdict".equals(key)) {
            ISignatureVerdictOpt verdict = (ISignatureVerdictOpt) newValue;
            // A real verdict can be set only by the assigned signer, with sign permission and
            // inside SignedContext. Resetting to "invited" or null needs sign permission for a
            // signer without manage rights, and manage permission otherwise.
            if (isVerdict(verdict)) {
                if (!isCurrentUser(getSignedBy())) {
                    throw new IllegalStateException("It is not allowed to sign on behalf of another user.");
                }
                checkCanSign();
                checkSigned();
            } else {
                if (isCurrentUser(getSignedBy()) && !can().manageSignatures()) {
                    checkCanSign();
                } else {
                    checkCanManageSignatures();
                }
            }
        } else if ("verdictTime".equals(key)
                || "signedRevision".equals(key)) {
            // Example: on another user's entry, a null or "" value needs manage permission and a
            // Date throws. On your own entry, clearing without sign permission needs manage
            // permission, and a non-empty value needs sign permission plus SignedContext.
            if (!isCurrentUser(getSignedBy())) {
                // another user's signature may only be cleared
                if (isEmpty(newValue)) {
                    checkCanManageSignatures();
                } else {
                    throw new IllegalStateException("It is not allowed to fill this signature key on behalf of another user: " + key);
                }
            } else {
                if (isEmpty(newValue) && !can().sign()) {
                    checkCanManageSignatures();
                } else {
                    checkCanSign();
                    if (!isEmpty(newValue)) {
                        checkSigned();
                    }
                }
            }
        } else if ("signerRole".equals(key)) {
            // Once a verdict exists, only the signer may change the role; before that the same
            // sign-or-manage rule as for verdict resets applies.
            if (isVerdict(getVerdict())) {
                if (!isCurrentUser(getSignedBy())) {
                    throw new IllegalStateException("It is not allowed to set signer role in a signature that already has verdict.");
                }
                checkCanSign();
            } else {
                if (isCurrentUser(getSignedBy()) && !can().manageSignatures()) {
                    checkCanSign();
                } else {
                    checkCanManageSignatures();
                }
            }
        }
    }

    private void checkCanSign() {
        if (!can().sign()) {
            throw workflowSignature.createCannotSignException();
        }
    }

    private void checkCanManageSignatures() {
        if (!can().manageSignatures()) {
            throw workflowSignature.createCannotManageSignaturesException();
        }
    }

    private void checkSigned() {
        // Outside a SignedContext the exception message names the workflow object's type label and
        // id.
        if (!SignedContext.isIn()) {
            IWorkflowObject workflowObject = workflowSignature.getWorkflowObject();
            String protoLabel = workflowObject.getPrototype().getLabel(); // include type and id to exception
            throw SignedContext.createNotSignedException(Localization.getString("core.signatures.operation.workflowTransition", protoLabel, workflowObject.getId()));
        }
    }

    private boolean isVerdict(@Nullable ISignatureVerdictOpt verdictOpt) {
        // Both null and "invited" mean the entry has not been signed yet.
        return verdictOpt != null && !verdictOpt.getId().equals("invited");
    }

    @NotNull
    private IWorkflowObjectPermissions can() {
        return workflowSignature.getWorkflowObject().can();
    }

    private boolean isCurrentUser(@Nullable IUser user) {
        // A null user gives a null id, so an entry with no signer never matches the current user.
        return getCurrentUserId().equals(getUserId(user));
    }

    @NotNull
    private String getCurrentUserId() {
        return workflowSignature.getDataSvc().getSecurityService().getCurrentUser();
    }

    @Nullable
    private String getUserId(@Nullable IUser user) {
        return (user != null) ? user.getId() : null;
    }

    private boolean isEmpty(Object value) {
        // Only null and the empty string count as empty; other values, such as a Date, never do.
        return value == null || (value instanceof String) && ((String) value).isEmpty();
    }
}
