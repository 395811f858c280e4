// Stand-in for the host's nested diagnostic context of the current thread (shown in log lines): hands on to log4j's NDC.
package com.cydevia.core.util.threads;

import org.apache.log4j.NDC;

public final class ThreadNDC {

    private ThreadNDC() {
    }

    public static void push(String message) {
        NDC.push(message);
    }

    public static String pop() {
        return NDC.pop();
    }
}
