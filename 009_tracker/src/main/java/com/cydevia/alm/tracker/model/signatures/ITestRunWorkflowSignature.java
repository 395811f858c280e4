package com.cydevia.alm.tracker.model.signatures;

import com.cydevia.alm.tracker.model.ITestRun;

import org.jetbrains.annotations.NotNull;

/**
 * Interface representing a workflow signature performed when executing a workflow action with a target status.
 * Parent object is always a test run object.
 * @see com.cydevia.alm.tracker.model.signatures.IWorkflowSignature
 */
public interface ITestRunWorkflowSignature extends IWorkflowSignature {
  /**
   * Prototype of test run workflow signatures.
   */
  @NotNull
  String PROTO = "TestRunWorkflowSignature";

  /**
   * @return the parent test run.
   */
  @Override
  @NotNull
  ITestRun getWorkflowObject();
}
