/*
 * Declares the two plan calculation type option ids, "timeBased" and "customFieldBased".
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumOption;

public interface IPlanCalculationTypeOpt extends IEnumOption {

    String OPT_TIME = "timeBased";
    String OPT_CUSTOM_FIELD = "customFieldBased";
}
