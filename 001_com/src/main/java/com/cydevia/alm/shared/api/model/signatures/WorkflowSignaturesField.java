/*
 * An iterable field of workflow signatures that also gives them sorted and sized. It can look one
 * up by transition option and returns the enumeration used for verdicts.
 */
package com.cydevia.alm.shared.api.model.signatures;

import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.Enumeration;
import com.cydevia.alm.shared.api.model.fields.IterableField;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WorkflowSignaturesField<T extends WorkflowSignature> extends IterableField<T> {

    @NotNull
    IterableWithSize<T> sortedWorkflowSignatures();

    /**
     * Nullable result: a transition with no workflow signature must be handled by the caller.
     */
    @Nullable
    T workflowSignature(@NotNull EnumOption transition);

    @NotNull
    Enumeration verdictEnumeration();
}
