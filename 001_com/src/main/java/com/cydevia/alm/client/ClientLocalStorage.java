/*
 * Stores key/value pairs in the browser's localStorage through GWT, behind the shared base class.
 * Each operation is skipped when the inherited localStorageError flag is set or the browser has no
 * localStorage, so reads then return null and writes and removals do nothing.
 */
package com.cydevia.alm.client;

import com.google.gwt.storage.client.Storage;
import com.cydevia.alm.shared.BaseLocalStorage;
import com.cydevia.alm.shared.SharedBrowserProxy;

public class ClientLocalStorage extends BaseLocalStorage {

    /**
     * Resolved once when the class loads and shared by all instances; GWT returns null here when
     * localStorage is unsupported.
     */
    private static Storage storage = Storage.getLocalStorageIfSupported();

    public ClientLocalStorage(SharedBrowserProxy browserProxy) {
        super(browserProxy);
    }

    @Override
    public String getStoredValue(String key) {
        if (!localStorageError && storage != null) {
            return storage.getItem(key);
        }
        return null;
    }

    @Override
    public void setStoredValue(String key, String value) {
        if (!localStorageError && storage != null) {
            storage.setItem(key, value);
        }
    }

    @Override
    public void removeStoredValue(String key) {
        if (!localStorageError && storage != null) {
            storage.removeItem(key);
        }
    }
    
}
