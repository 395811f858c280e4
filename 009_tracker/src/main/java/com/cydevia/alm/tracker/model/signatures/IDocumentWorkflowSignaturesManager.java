package com.cydevia.alm.tracker.model.signatures;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface representing a manager of document workflow signatures.
 * @see com.cydevia.alm.tracker.model.IModule
 * @see com.cydevia.alm.tracker.model.signatures.IWorkflowSignaturesManager
 * @see com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignature
 */
public interface IDocumentWorkflowSignaturesManager extends IWorkflowSignaturesManager<IDocumentWorkflowSignature> {

  /**
   * @return a sorted list of signatures.
   */
  @Override
  @NotNull
  List<IDocumentWorkflowSignature> getSortedWorkflowSignatures();

  /**
   * A workflow signature creation method.
   *
   * @param status the signature target status.
   * @return the workflow signature object.
   */
  @Override
  @NotNull
  IDocumentWorkflowSignature addWorkflowSignature(@NotNull IStatusOpt status);

  /**
   * A workflow signature getter method.
   *
   * @param status the signature target status.
   * @return the workflow signature object or <code>null</code> if no signature exists for a given status.
   */
  @Override
  @Nullable
  IDocumentWorkflowSignature getWorkflowSignature(@NotNull IStatusOpt status);

  /**
   * A workflow signature removal method.
   *
   * @param status the signature target status.
   */
  @Override
  void removeWorkflowSignature(@NotNull IStatusOpt status);

  /**
   * @return a list of available verdict options.
   */
  @Override
  @NotNull
  IEnumeration<ISignatureVerdictOpt> getVerdictEnumeration();

  /**
   * @return The list of signers for a document.
   */
  @NotNull
  IPObjectList<IUser> getDocumentSigners();
}
