/*
 * Server calls for named locks: acquire a lock for an owner, optionally waiting for it and
 * starting pings, look one up by key, ping it, check whether a key is locked, or destroy it.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.shared.util.ICydeviaLock;
import com.cydevia.alm.shared.util.ICydeviaLockPackage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@RemoteServiceRelativePath("LockingService")
public interface LockingService extends RemoteService {

    /**
     * Interface fields are implicitly public static final, so these defaults are shared constants.
     */
    int DEFAULT_TIMEOUT = 480;

    int DEFAULT_PING_TIMEOUT = 3;

    @NotNull ICydeviaLockPackage acquireLock(@NotNull String lockKey, @NotNull String ownerId, boolean startPing, boolean waitForLock);

    @Nullable ICydeviaLock getLock(@NotNull String lockKey);

    boolean destroyLock(@NotNull ICydeviaLock lock);

    boolean isLocked(@NotNull String lockKey);

    boolean pingLock(@NotNull ICydeviaLock lock);
}
