// Stand-in for the host platform's internal view of a job: the subject of the user who spawned it.
package com.cydevia.platform.jobs.spi.service;

import com.cydevia.platform.jobs.IJob;

import javax.security.auth.Subject;

public interface IInternalJob extends IJob {

    /** The subject of the user who spawned the job, or null. */
    Subject getSubject();
}
