package com.cydevia.alm.tracker.model.signatures;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface representing a workflow signature performed when executing a workflow action with a target status.
 * It holds the signatures of the invited users and the derived state of the signature process.
 * @see com.cydevia.alm.tracker.model.signatures.IWorkflowSignaturesManager
 * @see com.cydevia.alm.tracker.model.signatures.ISignature
 */
public interface IWorkflowSignature extends IPObject {

  /**
   * @return the id of the signature.
   */
  String getId();

  /**
   * @return the parent workflow object.
   */
  @NotNull
  IWorkflowObject getWorkflowObject();

  /**
   * @return <code>true</code> if the signature is closed (the transition was done or the signature is obsolete).
   */
  boolean isClosed();

  /**
   * @return the target status of the signature.
   */
  @Nullable
  IStatusOpt getTargetStatus();

  /**
   * @return the revision of the workflow object when the transition was executed.
   */
  @Nullable
  String getTransitionRevision();

  /**
   * @return the signatures of the signers.
   */
  @NotNull
  List<ISignature> getSignatures();

  /**
   * Invites a user to sign; an existing signature of the user is returned unchanged.
   * @param user the signer.
   * @return the signature of the user.
   */
  @NotNull
  ISignature addSignature(@NotNull IUser user);

  /**
   * @param user the signer.
   * @return the signature of the user or <code>null</code> if the user has none.
   */
  @Nullable
  ISignature getSignature(@NotNull IUser user);

  /**
   * Removes the signatures of the user.
   * @param user the signer.
   */
  void removeSignature(@NotNull IUser user);

  /**
   * Sets all signatures back to the "invited" verdict.
   */
  void resetSignatures();

  /**
   * @return the state of the signature process.
   */
  @NotNull
  ISignatureStateOpt getSignatureState();

  /**
   * @param obsolete <code>true</code> to mark the signature as obsolete, <code>false</code> to recalculate its state.
   */
  void setObsolete(boolean obsolete);

  /**
   * @return the label of the signature (the action name or the target status name).
   */
  @NotNull
  String getLabel();

  /**
   * @return the id of the project the signature belongs to (the name of its context).
   */
  default String getProjectId() {
    // The project id is derived from getContextId() of IPObject rather than stored. If
    // getContextId() returns null, this throws NullPointerException. A class that keeps its own
    // project id must override this default to stay consistent with it.
    return getContextId().getContextName();
  }
}
