/*
 * Registers the field-modification job under a fixed name with a hidden descriptor, and creates
 * its job units. Each unit reads its batch size from the UI bulk edit configuration when it is
 * created.
 */
package com.cydevia.portal.internal.server;

import com.cydevia.core.config.Configuration;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.spi.HiddenJobDescriptor;

public class ModifyWorkItemsFieldsJob implements IJobUnitFactory {

    public static final String JOB_NAME = "cydevia.jobs.workitems.modifyFields";
    public static final String JOB_LABEL = Localization.getString("cydevia.jobs.workitems.modifyFiels");

    @Override
    public String getName() {
        return JOB_NAME;
    }

    @Override
    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        return new HiddenJobDescriptor(JOB_LABEL, jobUnit);
    }

    @Override
    public IJobUnit createJobUnit(String name) throws GenericJobException {
        // The name argument is ignored; every unit is named with the localized label instead.
        return new ModifyWorkItemFieldsJobUnitImpl(JOB_LABEL, this, Configuration.getInstance().ui().getBulkEditBatchSize());
    }
}
