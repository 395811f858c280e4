/*
 * Client-side asynchronous interface for lock operations: acquiring a lock package, fetching a
 * lock by token, checking whether a context is locked, and pinging or destroying a lock. Each call
 * returns at once and delivers its result only through the callback.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.util.ICydeviaLock;
import com.cydevia.alm.shared.util.ICydeviaLockPackage;

import org.jetbrains.annotations.NotNull;

public interface LockingServiceAsync {

    public void acquireLock(@NotNull String context, @NotNull String scope, boolean invalidate, boolean exceptionIfLocked, @NotNull AsyncCallback<ICydeviaLockPackage> callback);

    public void getLock(@NotNull String token, @NotNull AsyncCallback<ICydeviaLock> callback);

    public void destroyLock(@NotNull ICydeviaLock lockInfo, @NotNull AsyncCallback<Boolean> callback);

    public void isLocked(@NotNull String context, @NotNull AsyncCallback<Boolean> callback);

    public void pingLock(@NotNull ICydeviaLock lockInfo, @NotNull AsyncCallback<Boolean> callback);
}
