/*
 * Option type for comment tags in ICommentBase.getTags, with three tag ids.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumOption;

public interface ICommentTagOpt extends IEnumOption {
    String OPT_APPROVALS = "approvals";
    String OPT_SECURE = "secure";
    String OPT_SIGNATURES = "signatures";
}
