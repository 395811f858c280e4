// Stand-in for the host's contribution of a job state listener made by the injector from its class (collected by a Guice multibinding).
package com.cydevia.platform.jobs.internal.guice;

import com.cydevia.platform.jobs.IJobStateListener;
import com.google.inject.Injector;

import javax.inject.Inject;

public class JobStateListenerContribution {

    private final Class<? extends IJobStateListener> listenerClass;
    private Injector injector;

    public JobStateListenerContribution(Class<? extends IJobStateListener> listenerClass) {
        this.listenerClass = listenerClass;
    }

    @Inject
    public void setInjector(Injector injector) {
        this.injector = injector;
    }

    /** The listener the job manager tells of job state changes. */
    public IJobStateListener createListener() {
        return injector.getInstance(listenerClass);
    }
}
