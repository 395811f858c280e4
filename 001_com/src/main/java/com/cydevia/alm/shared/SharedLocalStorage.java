/*
 * Declares key and value browser storage for shared code. Listeners watch one key or a list of
 * keys and are told separately about a change, a set or a removal.
 */
package com.cydevia.alm.shared;

import java.util.List;

public interface SharedLocalStorage {

    String getStoredValue(String key);

    void setStoredValue(String key, String value);

    void removeStoredValue(String key);

    void addListener(final List<String> keysToLookFor, StorageListener listener);

    void removeListener(StorageListener listener);

    /**
     * Same as the list overload above but for a single key.
     */
    void addListener(String keysToLookFor, StorageListener listener);

    public interface StorageListener {
        void storedDataChanged(String key, String value);

        void storedDataSet(String key, String value);

        void storedDataRemoved(String key);
    }
}
