package com.cydevia.alm.tracker.model.signatures;

import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.platform.persistence.IEnumeration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface representing a manager of the workflow signatures of a workflow object.
 * @param <T> the type of the workflow signatures.
 * @see com.cydevia.alm.tracker.model.signatures.IWorkflowSignature
 */
public interface IWorkflowSignaturesManager<T extends IWorkflowSignature> {

  /**
   * @return a sorted list of signatures.
   */
  @NotNull
  List<T> getSortedWorkflowSignatures();

  /**
   * A workflow signature creation method; an open signature for the status is returned unchanged.
   *
   * @param status the signature target status.
   * @return the workflow signature object.
   */
  @NotNull
  T addWorkflowSignature(@NotNull IStatusOpt status);

  /**
   * A workflow signature getter method.
   *
   * @param status the signature target status.
   * @return the open workflow signature object or <code>null</code> if no signature exists for a given status.
   */
  @Nullable
  T getWorkflowSignature(@NotNull IStatusOpt status);

  /**
   * A workflow signature removal method.
   *
   * @param status the signature target status.
   */
  void removeWorkflowSignature(@NotNull IStatusOpt status);

  /**
   * @return a list of available verdict options.
   */
  @NotNull
  IEnumeration<ISignatureVerdictOpt> getVerdictEnumeration();
}
