/*
 * Work record type option that wraps an existing enum option, with its behavior coming from
 * DelegatingOption.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IWorkRecordTypeOpt;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.DelegatingOption;

public class WorkRecordTypeOpt extends DelegatingOption implements IWorkRecordTypeOpt {

    public WorkRecordTypeOpt(IEnumOption option) {
        super(option);
    }
}
