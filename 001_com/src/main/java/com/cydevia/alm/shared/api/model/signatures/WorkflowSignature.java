/*
 * A renderable workflow signature tied to a status transition through its fields. It can report
 * whether it is closed, give a label and look up one user's signature. getOldApi is excluded from
 * GWT client code.
 */
package com.cydevia.alm.shared.api.model.signatures;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.fields.HasFields;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WorkflowSignature extends CanRender<WorkflowSignatureRenderer>, HasFields {

    @NotNull
    @Override
    WorkflowSignatureFields fields();

    @GwtIncompatible
    @NotNull
    IWorkflowSignature getOldApi();

    boolean isClosed();

    /**
     * Marked nullable, so callers must handle a user who has no matching signature.
     */
    @Nullable
    Signature signature(@NotNull User user);

    @NotNull
    String label();
}
