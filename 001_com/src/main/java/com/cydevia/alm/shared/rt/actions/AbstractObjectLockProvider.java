/*
 * Client-side cache of server-side object locks, keyed by an object id that subclasses compute.
 * Acquiring a lock for an object not yet cached first asks the server for an existing lock. A
 * stealable lock can be destroyed after the user confirms, a non-stealable one is reported and
 * refused, and if there is no lock the current user requests one. Once accepted, the lock is
 * stored in the map and kept alive by a repeating ping until it is released. For an object already
 * cached, acquiring only checks that the server still holds the same lock, and every outcome
 * arrives asynchronously through an ICallback<Boolean>.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.SharedTask;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.ICydeviaLock;
import com.cydevia.alm.shared.util.ICydeviaLockPackage;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractObjectLockProvider<T> implements ObjectLockProvider<T> {

    /**
     * Per-object state: lock and pinger are set only when the server accepts the acquire request,
     * and they are nulled once destroyLock replies.
     */
    private class ObjectLock {

        private String objectId;
        private SharedTask pinger;
        private ICydeviaLock lock;
        private boolean accepted;

        public ObjectLock(@NotNull String objectId) {
            this.objectId = objectId;
        }

        public boolean isAccepted() {
            return accepted;
        }

        private void createLock(@NotNull final SharedRpcPopupPanel rpcPanel, @NotNull final ICallback<Boolean> callback) {
            // Looks up the current server lock first, and processLockResult then decides whether
            // to steal, refuse or acquire.
            context.service().locking().getLock(objectId, new RPCWidgetCallback<ICydeviaLock>(null, rpcPanel, false) {
                @Override
                public void callback(ICydeviaLock lock) {
                    processLockResult(callback, rpcPanel, lock);
                }
            });
        }

        private void acquireLock(@NotNull final SharedRpcPopupPanel rpcPanel, final ICallback<Boolean> callback) {
            // Requests the lock for the provider's user, and the subclass's checkRevision result
            // goes along with the request.
            context.service().locking().acquireLock(userId, objectId, true, checkRevision(), new RPCWidgetCallback<ICydeviaLockPackage>(null, rpcPanel, false) {
                @Override
                public void callback(ICydeviaLockPackage result) {
                    handleLockResult(result, callback);
                }
            });
        }

        private void handleLockResult(@NotNull ICydeviaLockPackage result, @NotNull final ICallback<Boolean> callback) {
            if (result.getMessageId() == 1) { // Accepted
                lock = result.getLock();
                // Pinging starts before the callback fires, so a caller that proceeds at once
                // already holds a lock that is being kept alive.
                createPinger(lock);
                accepted = true;
                callback.callback(true);
            } else if (result.getMessageId() == 2) { // checkRevision, refused
                                                     // error
                try {
                    context.browserProxy().alert(getNotLatestRevisionMessage());
                } catch (Exception e) {
                    return;
                } finally {
                    // Reports false even when showing the alert throws, because the return in
                    // catch still runs the finally block first.
                    callback.callback(false);
                }
            }
        }

        /**
         * Both branches report true only when the server's current lock equals the one stored at
         * acquisition. If the lock was stolen and re-created meanwhile, the comparison fails and
         * the caller gets false.
         */
        private void checkLock(@Nullable SharedRpcPopupPanel rpcPanel, @NotNull final ICallback<Boolean> callback) {
            if (rpcPanel != null) {
                context.service().locking().getLock(objectId, new RPCWidgetCallback<ICydeviaLock>(null, rpcPanel, false) {
                    @Override
                    public void callback(ICydeviaLock lock) {
                        callback.callback(ObjectLock.this.lock.equals(lock));
                    }
                });
            } else {
                // Without a panel, a plain RPCCallback is used instead of a widget callback.
                context.service().locking().getLock(objectId, new RPCCallback<ICydeviaLock>() {
                    @Override
                    public void callback(ICydeviaLock lock) {
                        callback.callback(ObjectLock.this.lock.equals(lock));
                    }
                });
            }
        }

        private void createPinger(@NotNull final ICydeviaLock lock) {
            // keeps the lock alive by pinging it every minute
            pinger = context.browserProxy().scheduleRepeating(60000, new Runnable() {
                @Override
                public void run() {
                    context.service().locking().pingLock(lock, new RPCCallback<Boolean>() {
                        @Override
                        public void callback(Boolean result) {
                            // Stops pinging once the server reports a failed ping or the subclass
                            // says the object is no longer attached; the lock itself is not
                            // destroyed here.
                            if (pinger != null && (!result || !isStillAttached())) {
                                pinger.cancel();
                            }
                        }
                    });
                }
            });
        }

        private void releaseLock() {
            // The pinger is cancelled at once, while the fields are nulled only after the server
            // replies to destroyLock.
            if (pinger != null) {
                pinger.cancel();
            }
            context.service().locking().destroyLock(lock, new RPCCallback<Boolean>() {
                @Override
                public void callback(Boolean result) {
                    lock = null;
                    pinger = null;
                }
            });
        }

        private void processLockResult(final ICallback<Boolean> callback, @NotNull final SharedRpcPopupPanel rpcPanel, ICydeviaLock lock) {
            if (lock != null) {
                if (lock.isStealable()) {
                    // Stealing needs the user's confirmation: the old lock is destroyed and a
                    // fresh acquire is sent only after that reply, while declining reports false.
                    if (context.browserProxy().confirm(getStealableMessage(lock))) {
                        context.service().locking().destroyLock(lock, new RPCWidgetCallback<Boolean>(null, rpcPanel, false) {
                            @Override
                            public void callback(Boolean result) {
                                acquireLock(rpcPanel, callback);
                            }
                        });
                    } else {
                        callback.callback(false);
                    }
                } else {
                    context.browserProxy().alert(getLockedMessage(lock));
                    callback.callback(false);
                }
            } else {
                acquireLock(rpcPanel, callback);
            }
        }

    }

    /**
     * Holds only objects whose lock flow ended in success, keyed by computeObjectId values.
     */
    private Map<String, ObjectLock> locks = new HashMap<String, ObjectLock>();

    private String userId;

    protected UiContext context;

    protected AbstractObjectLockProvider(@NotNull String userId, @NotNull UiContext context) {
        this.userId = userId;
        this.context = context;
    }

    @Override
    public void acquireLock(@NotNull T object, @NotNull SharedRpcPopupPanel rpcPanel, @NotNull final ICallback<Boolean> callback) {
        // computeObjectId must return the same string for the same object every time, or the
        // lookup misses and the full server flow runs again.
        ObjectLock objectLock = locks.get(computeObjectId(object));
        if (objectLock == null) {
            createObjectLock(object, rpcPanel, callback);
        } else {
            objectLock.checkLock(rpcPanel, callback);
        }
    }

    @Override
    public void checkLockExists(@NotNull T object, @NotNull SharedRpcPopupPanel rpcPanel, @NotNull final ICallback<ICydeviaLock> callback) {
        context.service().locking().getLock(computeObjectId(object), new RPCWidgetCallback<ICydeviaLock>(null, rpcPanel, false) {
            @Override
            public void callback(ICydeviaLock result) {
                callback.callback(result);
            }
        });

    }

    private void createObjectLock(@NotNull T object, @NotNull SharedRpcPopupPanel rpcPanel, @NotNull final ICallback<Boolean> callback) {
        final ObjectLock lock = new ObjectLock(computeObjectId(object));
        lock.createLock(rpcPanel, new ICallback<Boolean>() {
            @Override
            public void callback(Boolean created) {
                if (created) {
                    // Only a successful flow enters the map, so a refused or declined acquire
                    // starts from scratch on the next call.
                    locks.put(lock.objectId, lock);
                } else {
                    locks.remove(lock.objectId);
                }
                callback.callback(created);
            }
        });
    }

    @Override
    public void releaseLocks() {
        for (ObjectLock oLock : locks.values()) {
            if (oLock != null && oLock.isAccepted()) {
                oLock.releaseLock();
            }
        }
        // Server releases reply asynchronously, so the map is emptied before those replies arrive.
        locks.clear();
    }

    @Override
    public void releaseLock(@NotNull T object) {
        // Removing the entry first means a later acquireLock for the object goes through the full
        // server flow again.
        ObjectLock lock = locks.remove(computeObjectId(object));
        if (lock != null && lock.isAccepted()) {
            lock.releaseLock();
        }
    }

    @NotNull
    protected abstract String computeObjectId(@NotNull T object);

    /**
     * Queried on each ping reply, and a false result stops the keep-alive.
     */
    protected abstract boolean isStillAttached();

    @NotNull
    protected abstract String getStealableMessage(@NotNull ICydeviaLock lock);

    @NotNull
    protected abstract String getLockedMessage(@NotNull ICydeviaLock lock);

    protected abstract boolean checkRevision();

    @NotNull
    protected abstract String getNotLatestRevisionMessage();

}
