// Stand-in for the host's configuration as read for a context: the data its data handler made of the files.
package com.cydevia.platform.repository.internal.config;

import com.cydevia.platform.repository.config.IConfig;

public class Config<T> implements IConfig<T> {

    private final T data;

    public Config(T data) {
        this.data = data;
    }

    @Override
    public T getData() {
        return data;
    }
}
