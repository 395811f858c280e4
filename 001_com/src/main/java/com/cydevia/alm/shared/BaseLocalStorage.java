/*
 * Notifies listeners when watched local storage entries appear, change or disappear, by polling
 * every 100 ms with a browser task that runs only while at least one listener is registered.
 * Subclasses supply the storage access through getStoredValue, setStoredValue and
 * removeStoredValue, and each poll compares every watched entry against the last value it saw. A
 * failure while polling switches polling off and shows one localized alert.
 */
package com.cydevia.alm.shared;

import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Provides inner logic to implement localStorage
 *
 */
public abstract class BaseLocalStorage implements SharedLocalStorage {
    private static final int CHECK_PERIOD_MILLIS = 100;

    private Map<String, List<StorageListener>> listeners = new HashMap<String, List<StorageListener>>();
    /**
     * Holds the last value seen per name; names absent here count as unset, so entries present
     * before polling starts are reported through storedDataSet on the first run.
     */
    private Map<String, String> oldValues = new HashMap<String, String>();

    private SharedTask watchdog;
    private SharedBrowserProxy browserProxy;

    /**
     * Static, so one failure in any instance makes the polling task of every instance return at
     * once; nothing in this class resets it.
     */
    protected static boolean localStorageError = false;

    public BaseLocalStorage(SharedBrowserProxy browserProxy) {
        this.browserProxy = browserProxy;
    }

    private SharedTask createWatchdog() {
        return browserProxy.createTask(new Runnable() {
            @Override
            public void run() {
                if (localStorageError) {
                    return;
                }
                try {
                    for (String name : listeners.keySet()) {
                        String value = null;
                        try {
                            // A NullPointerException from the subclass read counts as a missing
                            // entry, which reports removal if a value had been seen.
                            value = getStoredValue(name);
                        } catch (NullPointerException e) {
                            // treated as a missing value
                        }
                        if (value != null) {
                            if (!oldValues.containsKey(name)) {
                                oldValues.put(name, value);
                                for (StorageListener listener : listeners.get(name)) {
                                    listener.storedDataSet(name, value);
                                }
                            } else if (oldValues.containsKey(name) && !value.equals(oldValues.get(name))) {
                                oldValues.put(name, value);
                                for (StorageListener listener : listeners.get(name)) {
                                    listener.storedDataChanged(name, value);
                                }
                            }
                        } else {
                            if (oldValues.containsKey(name)) {
                                oldValues.remove(name);
                                for (StorageListener listener : listeners.get(name)) {
                                    listener.storedDataRemoved(name);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any other exception during a poll sets the flag before alerting, so the
                    // alert appears once and later runs return immediately.
                    localStorageError = true;
                    JSSharedUtil.alert(Localization.getString("dialog.error.storage.storageError"));
                }
            }
        });
    }

    @Override
    public void addListener(String name, StorageListener listener) {
        List<StorageListener> cookieListeners = listeners.get(name);
        if (cookieListeners == null) {
            cookieListeners = new LinkedList<StorageListener>();
            listeners.put(name, cookieListeners);
        }
        // Duplicates are kept, so a listener added twice for one name is notified twice.
        cookieListeners.add(listener);

        checkWatchdog();
    }

    @Override
    public void addListener(List<String> nameList, StorageListener listener) {
        for (String name : nameList) {
            addListener(name, listener);
        }
    }

    @Override
    public void removeListener(StorageListener listener) {
        Iterator<Map.Entry<String, List<StorageListener>>> iter = listeners.entrySet().iterator();
        while (iter.hasNext()) {
            List<StorageListener> cookieListeners = iter.next().getValue();
            cookieListeners.remove(listener);
            // Names with no listeners left are dropped, so an empty map means nothing is watched
            // and checkWatchdog cancels the task.
            if (cookieListeners.isEmpty()) {
                iter.remove();
            }
        }
        checkWatchdog();
    }

    private void checkWatchdog() {
        if (listeners.isEmpty()) {
            if (watchdog != null) {
                watchdog.cancel();
                watchdog = null;
            }
        } else if (watchdog == null) {
            watchdog = createWatchdog();
            watchdog.scheduleRepeating(CHECK_PERIOD_MILLIS);
        }
    }

    @Override
    public abstract String getStoredValue(String name);

    @Override
    public abstract void setStoredValue(String name, String value);

    @Override
    public abstract void removeStoredValue(String name);
}
