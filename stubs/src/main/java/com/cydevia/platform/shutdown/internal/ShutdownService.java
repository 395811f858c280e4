// Stand-in for the host platform's shutdown service: each hook runs in a JVM shutdown hook.
package com.cydevia.platform.shutdown.internal;

import com.cydevia.platform.shutdown.IShutdownService;

public class ShutdownService implements IShutdownService {

    @Override
    public void registerShutdownHook(Runnable hook) {
        Runtime.getRuntime().addShutdownHook(new Thread(hook, "shutdown hook"));
    }
}
