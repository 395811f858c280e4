// Stand-in for the host platform's job that pulls repository changes made outside the server; the stand-in's repository changes only through the server, so there is no such job and no thread is it.
package com.cydevia.platform.internal.service.repository.listeners.job;

public final class PullingJob {

    private PullingJob() {
    }

    public static boolean isPullingJobThread() {
        return false;
    }
}
