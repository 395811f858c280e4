package com.cydevia.alm.tracker.model.signatures;

import com.cydevia.platform.persistence.IEnumOption;

/**
 * An interface for state options of workflow signatures.
 */
public interface ISignatureStateOpt extends IEnumOption {

  /**
   * @return <code>true</code> if the workflow transition may be performed in this state.
   */
  boolean canPerformTransition();

  /**
   * @return <code>true</code> if the signature is obsolete.
   */
  boolean isObsolete();

  /**
   * @return <code>true</code> if the signature process is over (done or obsolete).
   */
  boolean isClosed();

  /**
   * @return <code>true</code> if the signature process is still running.
   */
  boolean isActive();
}
