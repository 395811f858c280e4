// Stand-in for the host platform's registry of job unit factories, keyed by factory name.
package com.cydevia.platform.jobs;

public interface IJobUnitRepository {

    /** Returns the factory registered under the name, or null. */
    IJobUnitFactory getJobUnitFactory(String name);

    /** Stand-in only: the start registers the parts' factories here, keyed by factory.getName(). */
    void registerFactory(IJobUnitFactory factory);
}
