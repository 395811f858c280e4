/*
 * Job unit contract for a test-steps migration, identified by a fixed job name with a localized
 * label, and configured with a project id and a work item type through paired setters and getters.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.IJobUnit;

public interface IMigrationTestStepsJob extends IJobUnit {
    public static final String JOB_NAME = "migration.testSteps"; // NON-NLS-1$
    public static final String JOB_LABEL = Localization.getString("core.testing.migrationJob.label"); // NON-NLS-1$

    public void setProjectId(String pId);

    public void setWiType(String type);

    public String getProjectId();

    public String getWiType();
}
