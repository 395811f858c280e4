/*
 * Contract for the job that compares baselines, registered under JOB_NAME: the setters supply the
 * project, the two revisions and the author before it runs.
 */
package com.cydevia.alm.tracker.internal.baseline;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.jobs.IJobUnit;

public interface IBaselineJobUnit extends IJobUnit {
    String JOB_NAME = "cydevia.jobs.baselines.compare";

    void setProject(IProject value);

    void setFirstRevision(String value);

    void setSecondRevision(String value);

    void setAuthor(IUser value);

    IProject getProject();
}
