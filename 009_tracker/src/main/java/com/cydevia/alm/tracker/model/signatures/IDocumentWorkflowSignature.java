package com.cydevia.alm.tracker.model.signatures;

import com.cydevia.alm.tracker.model.IModule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface representing a workflow signature performed when executing a workflow action with a target status.
 * Parent object is always a document module.
 * @see com.cydevia.alm.tracker.model.signatures.IWorkflowSignature
 * @see com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignaturesManager
 */
public interface IDocumentWorkflowSignature extends IWorkflowSignature {
  /**
   * Prototype of document workflow signatures.
   */
  @NotNull
  String PROTO = "DocumentWorkflowSignature";

  /**
   * Field: branched signature.
   */
  @NotNull
  String KEY_BRANCHED_FROM = "branchedFrom";

  /**
   * @return the parent tracker module.
   */
  @Override
  @NotNull
  IModule getWorkflowObject();

  /**
   * @return the revision of the module when this signature was executed.
   */
  @Override
  @Nullable
  String getTransitionRevision();

  /**
   * @return the original workflow signature if this signature is a branch.
   */
  @Nullable
  IDocumentWorkflowSignature getBranchedFrom();

  /**
   *
   * @param branchedFrom the original workflow signature (for a signature branch).
   */
  void setBranchedFrom(@Nullable IDocumentWorkflowSignature branchedFrom);
}
