// Stand-in for the host's transaction logger: marks on the debug log where a contribution began and ended its work.
package com.cydevia.platform.internal;

import org.apache.log4j.Logger;

public final class TxLogger {

    private static final Logger log = Logger.getLogger(TxLogger.class);

    private TxLogger() {
    }

    public static void began(String area, String name) {
        if (log.isDebugEnabled()) {
            log.debug("began " + area + " " + name);
        }
    }

    public static void ended(String area, String name) {
        if (log.isDebugEnabled()) {
            log.debug("ended " + area + " " + name);
        }
    }

    /** The name of the contribution: its class, and the interface it contributes to. */
    public static String contributionName(Object contribution, Class<?> contributedTo) {
        return contributedTo.getSimpleName() + ":" + contribution.getClass().getName();
    }

    private static final ThreadLocal<java.util.Deque<String>> BLOCKS = ThreadLocal.withInitial(java.util.ArrayDeque::new);

    /** Marks the start of a block of work of the current thread (a call served by the web side). */
    public static void blockBegan(String name) {
        BLOCKS.get().push(name);
        began("block", name);
    }

    /** Marks the end of the block the current thread began last. */
    public static void blockEnded() {
        String name = BLOCKS.get().poll();
        if (name != null) {
            ended("block", name);
        }
    }
}
