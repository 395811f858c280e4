package com.cydevia.alm.tracker.model.signatures;

import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.platform.persistence.model.IStructure;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface linking a verdict to a workflow signature.
 * @see com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignaturesManager
 */
public interface ISignatureData extends IStructure {

  /**
   * Field: verdict.
   */
  @NotNull
  String KEY_VERDICT = "verdict";

  /**
   * Field: target status id.
   */
  @NotNull
  String KEY_TARGET_STATUS_ID = "targetStatusId";

  /**
   * Field: role.
   */
  @NotNull
  String KEY_SIGNER_ROLE = "signerRole";

  /**
   * Field: workflow action id.
   */
  @NotNull
  String KEY_WORKFLOW_ACTION_ID = "workflowActionId";

  /**
   * Field: workflow signature.
   */
  @NotNull
  String KEY_WORKFLOW_SIGNATURE = "workflowSignature";

  /**
   * @return the target status of the signature.
   */
  @Nullable
  IStatusOpt getTargetStatus();

  /**
   * @return the id of the executed workflow action object.
   */
  @Nullable
  String getWorkflowActionId();

  /**
   * @return the label of the executed workflow action object.
   */
  @Nullable
  String getWorkflowActionLabel();

  /**
   * A setter for the verdict of the signature.
   * @param verdict the verdict of the signature.
   * @param role the signer role.
   * @see com.cydevia.alm.tracker.model.signatures.ISignatureVerdictOpt
   */
  void setVerdictData(@NotNull String verdict, @Nullable String role);

  /**
   * A getter for the verdict of the signature.
   * @return the verdict of the signature.
   */
  @Nullable
  ISignatureVerdictOpt getVerdict();

  /**
   * A getter for the role of the signer.
   * @return the role of the signer.
   */
  @Nullable
  String getSignerRole();

  /**
   * A getter for the workflow signature object.
   * @return the workflow signature object.
   * @see com.cydevia.alm.tracker.model.signatures.IWorkflowSignature
   */
  @Nullable
  IWorkflowSignature getWorkflowSignature();
}
