/*
 * Non-null fields of a workflow signature: the target status option, the transition revision, the
 * iterable of individual signatures and the signature state option.
 */
package com.cydevia.alm.shared.api.model.signatures;

import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.StringField;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("EmptyMethod")
public interface WorkflowSignatureFields extends Fields {

    @NotNull
    EnumOptionField targetStatus();

    @NotNull
    StringField transitionRevision();

    @NotNull
    SignaturesField signatures();

    @NotNull
    EnumOptionField signatureState();

}
