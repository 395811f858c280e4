// Stand-in for the host platform's shutdown service: runs registered hooks when the server stops.
package com.cydevia.platform.shutdown;

public interface IShutdownService {

    void registerShutdownHook(Runnable hook);
}
