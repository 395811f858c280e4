// Stand-in for the host platform's configuration as read for a context.
package com.cydevia.platform.repository.config;

public interface IConfig<T> {

    /** What the data handler made of the configuration files; null where there is none. */
    T getData();
}
