/*
 * Exposes a signature's stored values as typed field objects, each reading its value by name from
 * the signature, cast to IHasValues, within the given transaction. All fields are created once in
 * the constructor. Callers reach them either through the dedicated accessors or by string id
 * through get, which resolves the id against SignatureFieldsEnum and falls back to an
 * UndefinedField.
 */
package com.cydevia.alm.server.api.model.signatures;

import com.cydevia.alm.server.api.model.comment.ProxyCommentBaseField;
import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionField;
import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.ProxyDateField;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.server.api.model.user.ProxyUserField;
import com.cydevia.alm.shared.api.model.comment.CommentBase;
import com.cydevia.alm.shared.api.model.comment.CommentBaseField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.signatures.SignatureFields;
import com.cydevia.alm.shared.api.model.signatures.SignatureFieldsEnum;
import com.cydevia.alm.shared.api.model.user.UserField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.model.signatures.ISignature;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public class ProxySignatureFields extends AbstractFields implements SignatureFields {

    @NotNull
    private final ProxyUserField signedBy;
    @NotNull
    private final ProxyEnumOptionField verdict;
    @NotNull
    private final ProxyDateField verdictTime;
    @NotNull
    private final ProxyStringField signedRevision;
    @NotNull
    private final ProxyStringField signerRole;
    @NotNull
    private final ProxyCommentBaseField verdictComment;

    public ProxySignatureFields(@NotNull ISignature signature, @NotNull IWorkflowObject containerObject, @NotNull InternalReadOnlyTransaction transaction) {
        // The base class receives every SignatureFieldsEnum constant, the same set that
        // get(String) resolves ids against.
        super(SignatureFieldsEnum.values());

        // Each field's id is its enum constant's name, so these names and the ones get resolves
        // must stay in step. The cast assumes every ISignature passed in also implements
        // IHasValues; if it does not, construction fails with a ClassCastException.
        this.signedBy = new ProxyUserField(SignatureFieldsEnum.signedBy.name(), (IHasValues) signature, transaction);
        // Unlike the other fields, the verdict field is also given the container work-item.
        this.verdict = new ProxyEnumOptionField(SignatureFieldsEnum.verdict.name(), (IHasValues) signature, containerObject, transaction);
        this.verdictTime = new ProxyDateField(SignatureFieldsEnum.verdictTime.name(), (IHasValues) signature, transaction);
        this.signedRevision = new ProxyStringField(SignatureFieldsEnum.signedRevision.name(), (IHasValues) signature, transaction);
        this.signerRole = new ProxyStringField(SignatureFieldsEnum.signerRole.name(), (IHasValues) signature, transaction);
        this.verdictComment = new ProxyCommentBaseField(SignatureFieldsEnum.verdictComment.name(), (IHasValues) signature, transaction);
    }

    @Override
    public @NotNull Field get(@NotNull String id) {
        // Enum.valueOf matches the exact, case-sensitive constant name. "verdict" resolves to the
        // verdict field, while "Verdict" or an unknown id throws IllegalArgumentException and
        // yields an UndefinedField carrying that id instead of an error.
        try {
            return SignatureFieldsEnum.valueOf(id).get(this);
        } catch (IllegalArgumentException e) {
            return new UndefinedField(id);
        }
    }

    @Override
    public @NotNull UserField signedBy() {
        return signedBy;
    }

    @Override
    public @NotNull EnumOptionField verdict() {
        return verdict;
    }

    @Override
    public @NotNull DateField verdictTime() {
        return verdictTime;
    }

    @Override
    public @NotNull StringField signedRevision() {
        return signedRevision;
    }

    @Override
    public @NotNull StringField signerRole() {
        return signerRole;
    }

    @Override
    public @NotNull <T extends CommentBase> CommentBaseField<T> verdictComment() {
        return verdictComment;
    }
}
