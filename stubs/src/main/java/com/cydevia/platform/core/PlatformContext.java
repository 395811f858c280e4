// Stand-in for the host platform's entry point: services are registered by the start and looked up by type.
package com.cydevia.platform.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlatformContext {

    private static final IPlatform PLATFORM = new IPlatform() {
        private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

        @Override
        public <T> T lookupService(Class<T> serviceClass) {
            Object service = services.get(serviceClass);
            if (service == null) {
                throw new IllegalStateException("Service not registered: " + serviceClass.getName());
            }
            return serviceClass.cast(service);
        }

        @Override
        public <T> void registerService(Class<T> serviceClass, T service) {
            services.put(serviceClass, service);
        }
    };

    private PlatformContext() {
    }

    public static IPlatform getPlatform() {
        return PLATFORM;
    }

    /** Whether the platform is up (the stand-in's registry always is). */
    public static boolean isInitialized() {
        return true;
    }
}
