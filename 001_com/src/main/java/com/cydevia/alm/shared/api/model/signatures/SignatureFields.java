/*
 * Typed, non-null fields of one signature: who signed, the verdict option and its time, the signed
 * revision, the signer's role and the verdict comment.
 */
package com.cydevia.alm.shared.api.model.signatures;

import com.cydevia.alm.shared.api.model.comment.CommentBase;
import com.cydevia.alm.shared.api.model.comment.CommentBaseField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.user.UserField;

import org.jetbrains.annotations.NotNull;

public interface SignatureFields extends Fields {

    @NotNull
    UserField signedBy();

    @NotNull
    EnumOptionField verdict();

    @NotNull
    DateField verdictTime();

    @NotNull
    StringField signedRevision();

    @NotNull
    StringField signerRole();

    /**
     * The caller's context picks the comment type T, so one method serves any CommentBase subtype
     * without a cast at the call site.
     */
    @NotNull
    <T extends CommentBase> CommentBaseField<T> verdictComment();

}
