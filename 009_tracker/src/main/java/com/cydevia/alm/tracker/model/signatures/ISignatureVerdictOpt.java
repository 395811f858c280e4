package com.cydevia.alm.tracker.model.signatures;

import com.cydevia.platform.persistence.IEnumOption;

import org.jetbrains.annotations.NotNull;

/**
 * An interface for verdict options of workflow signatures.
 */
public interface ISignatureVerdictOpt extends IEnumOption {
  /**
   * ID of "invited" option.
   */
  @NotNull
  String OPT_INVITED = "invited";

  /**
   * ID of "signed" option.
   */
  @NotNull
  String OPT_SIGNED = "signed";

  /**
   * ID of "declined" option.
   */
  @NotNull
  String OPT_DECLINED = "declined";
}
