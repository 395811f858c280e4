// Stand-in for the host's start-up monitor: logs the phases of the start with their durations.
package com.cydevia.platform.startup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public final class StartupMonitor {

    private static final Logger log = Logger.getLogger(StartupMonitor.class);
    private static final Map<String, Long> started = new ConcurrentHashMap<>();

    private StartupMonitor() {
    }

    public static void logPhaseStart(String phase) {
        started.put(phase, System.currentTimeMillis());
        log.info("Start of " + phase);
    }

    public static void logPhaseChild(String message) {
        log.info("  " + message);
    }

    public static void logPhaseEnd(String phase) {
        Long start = started.remove(phase);
        log.info("End of " + phase + (start != null ? " (" + (System.currentTimeMillis() - start) + " ms)" : ""));
    }
}
