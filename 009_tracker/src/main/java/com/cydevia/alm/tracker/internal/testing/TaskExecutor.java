/*
 * Runs tasks so that tasks given equal resource keys run one at a time, while tasks on different
 * keys run in parallel. Each key maps to a counting Lock in a shared map. The counter records how
 * many callers are running or waiting on that key, and the entry is removed once it drops to zero,
 * so the map holds only keys in use. A null key runs the task with no locking.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.core.util.RunnableWEx;

import java.util.HashMap;
import java.util.Map;

/**
 * Internal class to handle execution on resources with coordination to avoid concurrent access of multiple threads to same resources.
 *
 */
public class TaskExecutor {

    // synchronized
    private Map<Object, Lock> resourceLocks = new HashMap<Object, Lock>();

    public <T> T execute(Object o, RunnableWEx<T> task) {
        if (o == null) {
            return task.runWRet();
        }

        // getLock raises the counter before this thread blocks on the monitor, so the entry cannot
        // be removed while it waits and every caller for the key synchronizes on the same object.
        // The finally block lowers the counter even when the task throws.
        synchronized (getLock(o)) {
            try {
                return task.runWRet();
            } finally {
                returnLock(o);
            }
        }
    }

    /**
     * @return number of currently used resources
     */
    public int getUsedResourcesCount() {
        synchronized (resourceLocks) {
            return resourceLocks.keySet().size();
        }
    }

    private Object getLock(Object o) {
        synchronized (resourceLocks) {
            Lock lock = resourceLocks.get(o);
            if (lock == null) {
                lock = new Lock();
                resourceLocks.put(o, lock);
            }
            lock.enter();
            return lock;
        }
    }

    private void returnLock(Object o) {
        synchronized (resourceLocks) {
            Lock lock = resourceLocks.get(o);
            lock.release();
            if (!lock.isUsed()) {
                resourceLocks.remove(o);
            }
        }
    }

    private static class Lock {
        private int counter = 0;

        public void enter() {
            counter++;
        }

        public void release() {
            counter--;
        }

        public boolean isUsed() {
            if (counter > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

}
