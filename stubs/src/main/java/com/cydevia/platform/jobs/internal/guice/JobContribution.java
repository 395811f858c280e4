// Stand-in for the host platform's contribution of a job unit factory (built by Guice) under a job name.
package com.cydevia.platform.jobs.internal.guice;

import com.cydevia.platform.jobs.IJobUnitFactory;

public class JobContribution {

    private final Class<? extends IJobUnitFactory> factoryClass;
    private final String name;

    public JobContribution(Class<? extends IJobUnitFactory> factoryClass, String name) {
        this.factoryClass = factoryClass;
        this.name = name;
    }

    /** Stand-in only: read by the start to register the factory. */
    public Class<? extends IJobUnitFactory> getFactoryClass() {
        return factoryClass;
    }

    /** Stand-in only: the job name the factory is registered under. */
    public String getName() {
        return name;
    }
}
