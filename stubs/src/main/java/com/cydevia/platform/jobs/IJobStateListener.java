// Stand-in for the host platform's job state listener.
package com.cydevia.platform.jobs;

public interface IJobStateListener {

    void stateChanged(IJob job, JobState state);
}
