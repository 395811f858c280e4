package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumOption;

/**
 * Enum WorkRecord Type.
 * Do not implement!
 */
public interface IWorkRecordTypeOpt extends IEnumOption {
}
