package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumOption;

/**
 * Option of Severity enumeration. Enumeration of this type must be applicable for at least
 * one Type of work items.
 */
public interface ISeverityOpt extends IEnumOption {

}
