// Stand-in for the host synchronizer's job unit of a synchronization run.
package com.cydevia.synchronizer;

import com.cydevia.platform.jobs.IJobUnit;

public interface ISyncJobUnit extends IJobUnit {

    /** Whether the synchronization ran to its end. */
    boolean hasFinished();
}
