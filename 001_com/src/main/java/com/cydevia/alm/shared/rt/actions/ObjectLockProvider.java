package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.util.ICydeviaLock;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.ui.shared.ICallback;

import org.jetbrains.annotations.NotNull;

/**
 * Interface to manage access to the objects. Tries to acquire the lock and
 * holds reference to the object if the lock is acquired.
 * 
 * Please note: after you use the lock you have to release it.
 * 
 */
public interface ObjectLockProvider<T> {
    
    /**
     * Checks the lock without trying to acquire it.
     * @param object
     * @param widget owner widget
     * @param callback can't be <code>null</code>
     */
    void checkLockExists(@NotNull T object, @NotNull SharedRpcPopupPanel widget, @NotNull ICallback<ICydeviaLock> callback);
    
    /**
     * Acquires the lock to the given object.
     *
     * @param widget owner widget
     * @param object pointed object
     * @param callback can't be <code>null</code>
     */
    void acquireLock(@NotNull T object, @NotNull SharedRpcPopupPanel widget, @NotNull ICallback<Boolean> callback);

    
    /**
     * Unlocks the given object.
     *
     * @param object pointed object
     */
    void releaseLock(@NotNull T object);

    /**
     * Should be called when all of the required object have been unlocked.
     */
    void releaseLocks();
}
