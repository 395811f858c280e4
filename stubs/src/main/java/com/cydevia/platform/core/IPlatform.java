// Stand-in for the host platform's service registry (the host is not part of this project).
package com.cydevia.platform.core;

public interface IPlatform {

    <T> T lookupService(Class<T> serviceClass);

    /** Stand-in only: the start registers the parts' services here, where the host would. */
    <T> void registerService(Class<T> serviceClass, T service);
}
