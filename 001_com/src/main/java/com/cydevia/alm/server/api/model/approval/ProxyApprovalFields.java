/*
 * Builds the field accessors of one approval: a user field and a status enum-option field. Both
 * read from the approval's tracker structure, and the status field also receives the container
 * object. Lookup by name dispatches through ApprovalFieldsEnum, so unknown names yield an
 * UndefinedField rather than an exception.
 */
package com.cydevia.alm.server.api.model.approval;

import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionField;
import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.server.api.model.user.ProxyUserField;
import com.cydevia.alm.shared.api.model.approval.Approval;
import com.cydevia.alm.shared.api.model.approval.ApprovalFields;
import com.cydevia.alm.shared.api.model.approval.ApprovalFieldsEnum;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.user.UserField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.platform.persistence.model.IHasValues;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public final class ProxyApprovalFields extends AbstractFields implements ApprovalFields {

    @NotNull
    private final ProxyUserField user;
    @NotNull
    private final ProxyEnumOptionField status;

    ProxyApprovalFields(@NotNull Approval workRecord, @NotNull IPObject containerObject, @NotNull InternalReadOnlyTransaction transaction) {
        super(ApprovalFieldsEnum.values());
        // This runs inside ProxyApproval's constructor, while workRecord.fields() still returns
        // null, so only getOldApi is used here.
        IApprovalStruct object = workRecord.getOldApi();
        // Field ids are the enum constant names; for example, the user is read under "user" and
        // the status under "status".
        user = new ProxyUserField(ApprovalFieldsEnum.user.name(), (IHasValues) object, transaction);
        status = new ProxyEnumOptionField(ApprovalFieldsEnum.status.name(), (IHasValues) object, containerObject, transaction);
    }

    @NotNull
    @Override
    public Field get(@NotNull String id) {
        try {
            // For an unknown name such as "author", valueOf throws IllegalArgumentException, which
            // becomes an UndefinedField carrying that id. A null id would make valueOf throw
            // NullPointerException, which is not caught here.
            return ApprovalFieldsEnum.valueOf(id).get(this);
        } catch (IllegalArgumentException e) {
            return new UndefinedField(id);
        }
    }

    @Override
    @NotNull
    public UserField user() {
        return user;
    }

    @Override
    @NotNull
    public EnumOptionField status() {
        return status;
    }
}
