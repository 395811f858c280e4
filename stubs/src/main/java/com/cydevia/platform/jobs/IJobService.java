// Stand-in for the host platform's job service.
package com.cydevia.platform.jobs;

public interface IJobService {

    IJobManager getJobManager();

    IJobUnitRepository getJobUnitRepository();
}
