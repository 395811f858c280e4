// Stand-in for the host platform's Guice provider of a service registered with the platform.
package com.cydevia.platform.guice.internal.hivemind;

import com.cydevia.platform.core.PlatformContext;

import com.google.inject.Provider;

public class HiveMindProvider<T> implements Provider<T> {

    private final Class<T> serviceClass;

    public HiveMindProvider(Class<T> serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Override
    public T get() {
        return PlatformContext.getPlatform().lookupService(serviceClass);
    }
}
