// Stand-in for the host's persistence event properties: work run so that its changes notify no users.
package com.cydevia.platform.persistence.internal.events;

import com.cydevia.core.util.RunnableWEx;

public final class EventPropertiesManager {

    private static final ThreadLocal<Integer> NO_USER_NOTIFICATION = ThreadLocal.withInitial(() -> 0);

    private EventPropertiesManager() {
    }

    /** Runs the work; changes made meanwhile in this thread send no user notifications. */
    public static <T> T runWithNoUserNotification(RunnableWEx<T> work) {
        NO_USER_NOTIFICATION.set(NO_USER_NOTIFICATION.get() + 1);
        try {
            return work.runWRet();
        } finally {
            NO_USER_NOTIFICATION.set(NO_USER_NOTIFICATION.get() - 1);
        }
    }

    /** Whether the event comes from changes made (in this thread) while runWithNoUserNotification runs. */
    public static boolean isWithNoUserNotification(com.cydevia.platform.persistence.events.IPersistenceEvent event) {
        return NO_USER_NOTIFICATION.get() > 0;
    }
}
