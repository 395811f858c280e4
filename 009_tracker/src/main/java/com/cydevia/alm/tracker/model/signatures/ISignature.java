package com.cydevia.alm.tracker.model.signatures;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.platform.persistence.model.IStructure;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface representing the signature of one user in a workflow signature.
 * @see com.cydevia.alm.tracker.model.signatures.IWorkflowSignature
 */
public interface ISignature extends IStructure {

  /**
   * @return the verdict of the signer.
   */
  @Nullable
  ISignatureVerdictOpt getVerdict();

  /**
   * @param verdict the verdict of the signer.
   */
  void setVerdict(@NotNull ISignatureVerdictOpt verdict);

  /**
   * @return the signer.
   */
  @Nullable
  IUser getSignedBy();

  /**
   * Sets the verdict and records the time and revision of the verdict.
   * @param verdictId the id of the verdict option.
   * @return this signature.
   * @see com.cydevia.alm.tracker.model.signatures.ISignatureVerdictOpt
   */
  ISignature sign(@NotNull String verdictId);

  /**
   * @param revision the revision of the workflow object that was signed.
   */
  void setSignedRevision(@Nullable String revision);

  /**
   * @return the revision of the workflow object that was signed.
   */
  @Nullable
  String getSignedRevision();

  /**
   * @return the time of the verdict.
   */
  @Nullable
  Date getVerdictTime();

  /**
   * @return the role of the signer.
   */
  @Nullable
  String getSignerRole();

  /**
   * @param role the role of the signer.
   */
  void setSignerRole(@Nullable String role);

  /**
   * @param comment the comment given with the verdict.
   */
  void setVerdictComment(@Nullable ICommentBase comment);

  /**
   * @return the comment given with the verdict.
   */
  @Nullable
  ICommentBase getVerdictComment();
}
