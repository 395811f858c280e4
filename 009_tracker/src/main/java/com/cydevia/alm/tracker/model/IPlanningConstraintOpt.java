/*
 * Marks enumeration options used as planning constraints, adding no members to IEnumOption.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumOption;

public interface IPlanningConstraintOpt extends IEnumOption {
}
