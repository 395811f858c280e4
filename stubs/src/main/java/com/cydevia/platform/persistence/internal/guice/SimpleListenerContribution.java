// Stand-in for the host's contribution of a persistence listener made by the injector from its class.
package com.cydevia.platform.persistence.internal.guice;

import com.cydevia.platform.persistence.events.IPersistenceListener;
import com.google.inject.Injector;

import javax.inject.Inject;

public class SimpleListenerContribution extends ListenerContribution {

    private final Class<? extends IPersistenceListener> listenerClass;
    private Injector injector;

    public SimpleListenerContribution(Class<? extends IPersistenceListener> listenerClass) {
        this.listenerClass = listenerClass;
    }

    @Inject
    public void setInjector(Injector injector) {
        this.injector = injector;
    }

    @Override
    public IPersistenceListener createListener() {
        return injector.getInstance(listenerClass);
    }
}
