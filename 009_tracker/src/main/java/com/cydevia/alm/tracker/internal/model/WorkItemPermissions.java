/*
 * Checks work item permissions on top of PObjectPermissions. Comment permission is tested by
 * creating a blank probe comment as the system user and asking the policy whether it may be
 * created. Changes to document-relevant keys, or to TestSteps fields, of a work item inside a
 * document also need the document's modify-content permission. Inside a
 * WereOnlyCommentsChangedContext that extra check is skipped. Signing and managing signatures are
 * always denied.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItemPermissions;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.internal.security.DocumentFieldModifyContext;
import com.cydevia.platform.persistence.internal.ModifyDocumentContentPermission;
import com.cydevia.platform.persistence.internal.PObjectPermissions;
import com.cydevia.platform.persistence.internal.WereOnlyCommentsChangedContext;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;

import java.security.PrivilegedAction;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

/**
 * Work Item permissions.
 *
 */
public class WorkItemPermissions extends PObjectPermissions implements IWorkItemPermissions {
    public WorkItemPermissions(@NotNull WorkItem workItem) {
        super(workItem);
    }

    private WorkItem getWorkItem() {
        return (WorkItem) pObject;
    }

    private IComment getTestComment() {
        // The probe comment is built under the system user, so creating it does not depend on the
        // caller's rights, and canCreateInstance alone decides the answer.
        return (IComment) pObject.getDataSvc().getSecurityService().doAsSystemUser(new PrivilegedAction<IComment>() {
            @Override
            public IComment run() {
                return getWorkItem().createComment(Text.plain("")); //$NON-NLS-1$
            }
        });
    }

    @Override
    public boolean comment() {
        // isBasicallyModifiable is checked first, so the probe comment is built only when the work
        // item passes that check.
        if (isBasicallyModifiable() && policy().canCreateInstance(getTestComment())) {
            return true;
        }
        return false;
    }

    @Override
    @SneakyThrows
    public boolean modifyKey(@NotNull String key) {
        // document-relevant fields of a work item in a document require the document's modify content permission
        if (!getWorkItem().isUnresolvable()) {
            IModule module = getWorkItem().getModule();
            // The document rule applies only to resolvable items that belong to a module and only
            // to listed relevant keys or TestSteps-typed fields; every other key goes straight to
            // the base check.
            if (module != null && (ModifyDocumentContentPermission.RELEVANT_KEYS_OF_WORKITEM.contains(key)
                    || isTestSteps(pObject.getFieldType(key)))) {

                // While WereOnlyCommentsChangedContext is active the document check is skipped,
                // and the code falls through to the plain super.modifyKey.
                if (!WereOnlyCommentsChangedContext.isIn()) {
                    if (module.can().modifyContent()) {
                        // The base check runs inside a DocumentFieldModifyContext, which
                        // try-with-resources closes even if the check throws.
                        try (DocumentFieldModifyContext context = new DocumentFieldModifyContext()) {
                            return ObjectUtils.notNull(super.modifyKey(key));
                        }
                    } else {
                        return false;
                    }
                }
            }
        }

        return super.modifyKey(key);
    }

    /**
     * A type counts as test steps only when it is a struct type with id "TestSteps"; non-struct
     * types always give false.
     */
    private boolean isTestSteps(@NotNull IType type) {
        if (type instanceof IStructType && "TestSteps".equals(((IStructType) type).getStructTypeId())) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    @Override
    public boolean sign() {
        return false;
    }

    @Override
    public boolean manageSignatures() {
        return false;
    }
}
