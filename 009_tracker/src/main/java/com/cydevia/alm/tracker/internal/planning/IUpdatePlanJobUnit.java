/*
 * A job unit interface that adds only the job name constant "update.plan".
 */
package com.cydevia.alm.tracker.internal.planning;

import com.cydevia.platform.jobs.IJobUnit;

public interface IUpdatePlanJobUnit extends IJobUnit {
    public static final String JOB_NAME = "update.plan";
}
