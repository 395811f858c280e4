/*
 * Enumeration option for approval status, with ids for waiting, approved and disapproved.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumOption;

public interface IApprovalStatusOpt extends IEnumOption {
    String OPT_WAITING = "waiting";
    String OPT_APPROVED = "approved";
    String OPT_DISAPPROVED = "disapproved";
}
