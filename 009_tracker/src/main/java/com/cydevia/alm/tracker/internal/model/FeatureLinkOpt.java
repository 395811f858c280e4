/*
 * Types an enum option as a feature link option; all behavior comes from DelegatingOption, with
 * nothing added.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IFeatureLinkOpt;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.DelegatingOption;

public class FeatureLinkOpt extends DelegatingOption implements IFeatureLinkOpt {

    public FeatureLinkOpt(IEnumOption option) {
        super(option);
    }

}
