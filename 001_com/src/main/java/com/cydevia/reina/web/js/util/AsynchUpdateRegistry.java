package com.cydevia.reina.web.js.util;

import com.cydevia.reina.web.js.dom.JSContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks pending asynchronous requests and fires callbacks and listeners once none remain; the
 * lazily created singleton has no synchronization.
 */
public class AsynchUpdateRegistry {

    /**
     * Handle for a single asynchronous request that has been registered on the
     * registry.
     */
    public static final class Handle {
    }

    /**
     * Listener for the asynchronous request status.
     * 
     */
    public interface IListener {
        /**
         * Signals a status change.
         * 
         * @param asyncRequestRunning
         *            the current status of the asynchronous request
         */
        void asyncRequestRunningChanged(boolean asyncRequestRunning);
    }

    /**
     * Stores a list of handles for registered asynchronous request
     */
    private List<Handle> registry = new ArrayList<Handle>();

    /**
     * Registered functions that are to be called when the updates have
     * finished.
     */
    private List<IJSCallback> callbacks = new ArrayList<IJSCallback>();

    /**
     * Listeners that get notified when all the registered asynchronous requests
     * have finished or when something is registered on the registry.
     */
    private List<IListener> listeners = new ArrayList<IListener>();

    /**
     * Last notified listeners status.
     * <p>
     * Used to fire status event only on status change.
     */
    private boolean oldRunnig;

    private static AsynchUpdateRegistry instance;

    private AsynchUpdateRegistry() {
    }

    /**
     * Get the registry instance.
     * 
     * @return the registry instance.
     */
    public static AsynchUpdateRegistry getInstance() {
        if (AsynchUpdateRegistry.instance == null) {
            AsynchUpdateRegistry.instance = new AsynchUpdateRegistry();
        }
        return AsynchUpdateRegistry.instance;
    }

    /**
     * Register an asynchronous request.
     * 
     * @return a handle for the asynchronous request
     */
    public Handle registerUpdate() {
        // Each call makes a fresh handle, so two registrations never compare equal and removal
        // hits exactly one.
        Handle handle = new Handle();
        registry.add(handle);
        // Listeners hear of the running state at once, while the finish check is deferred.
        fireListeners();
        return handle;
    }

    /**
     * Remove the handle from the registry and test if there are any other
     * pending asynchronous request.
     * <p>
     * If all asynchronous request have finished then registered callback will
     * be called.
     * 
     * @param handle
     *            the asynchronous request handle to remove
     * @see #setUpdatesFinishedCallback
     */
    public void updateFinished(Handle handle) {
        // Removing an unknown or already removed handle changes nothing but still schedules a
        // check.
        registry.remove(handle);
        checkUpdatesFinished();
    }

    /**
     * Sets the callback that is to be called when all registered asynchronous
     * request have finished.
     * 
     * @param callback
     *            the callback to add
     */
    public void setUpdatesFinishedCallback(IJSCallback callback) {
        callbacks.add(callback);
        // Checking here fires a callback added while nothing is pending on the next timeout, not
        // synchronously.
        checkUpdatesFinished();
    }

    /**
     * Add a listener that gets notified when all the current asynchronous
     * requests are finished or if a new one has been registered while the
     * requests were not finished.
     * 
     * @param listener
     *            the listener to add
     */
    public void addListener(IListener listener) {
        listeners.add(listener);
        checkUpdatesFinished();
    }

    /**
     * Remove a registered listener.
     * 
     * @param listener
     *            the listener to remove
     * @see #addListener
     */
    public void removeListener(IListener listener) {
        listeners.remove(listener);
    }

    /**
     * Test if all the current asynchronous requests have finished.
     */
    private void checkUpdatesFinished() {
        // Deferred with a zero timeout so callers finish their current work before callbacks and
        // listeners run; several calls queue several checks.
        JSContext.setJSTimeout(new IJSCallback() {

            @Override
            public void callBack() {
                AsynchUpdateRegistry.this.fireCallbacks();
                AsynchUpdateRegistry.this.fireListeners();
            }
        }, 0);

    }

    /**
     * Fire the registered callbacks if there are no more pending asynchronous
     * requests
     */
    private void fireCallbacks() {
        // Callbacks are kept while requests are pending, and each is removed as it is scheduled so
        // it fires only once.
        if (!asyncRequestRunning()) {
            Iterator<IJSCallback> iter = callbacks.iterator();
            while (iter.hasNext()) {
                JSContext.setJSTimeout(iter.next(), 0);
                iter.remove();
            }
        }
    }

    /**
     * Fire registered listeners if the status of the asynchronous requests has
     * changed.
     */
    private void fireListeners() {
        boolean running = asyncRequestRunning();

        // Listeners are notified only on a change, so repeated checks with the same state stay
        // silent.
        if (running != oldRunnig) {
            // notify listeners of status change
            for (Iterator<IListener> iter = listeners.iterator(); iter.hasNext();) {
                iter.next().asyncRequestRunningChanged(running);
            }
            oldRunnig = running;
        }
    }

    /**
     * Test if the registry has any pending asynchronous requests.
     * 
     * @return {@code true} if there are asynchronous requests running,
     *         {@code false} otherwise
     */
    public boolean asyncRequestRunning() {
        if (registry.size() > 0) {
            return true;
        } else {
            return false;
        }
    }
}
