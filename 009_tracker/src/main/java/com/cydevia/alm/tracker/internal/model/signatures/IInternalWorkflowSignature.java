/*
 * Extends IWorkflowSignature with internal operations: which status a signature context was
 * auto-created for, saving with an override for context closing, and building the
 * permission-denied exceptions that Signature throws.
 */
package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;
import com.cydevia.platform.security.PermissionDeniedException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/***
 * Internal methods of workflow signatures.
 */
public interface IInternalWorkflowSignature extends IWorkflowSignature {

    void setAutocreatedForStatus(@Nullable IStatusOpt statusOpt);

    @Nullable
    IStatusOpt getAutocreatedForStatus();

    void save(boolean overrideContextClosing);

    @NotNull
    PermissionDeniedException createCannotSignException();

    @NotNull
    PermissionDeniedException createCannotManageSignaturesException();
}
