/*
 * Exposes object locking over RPC by forwarding every LockingService call unchanged to one
 * LockingServiceInternal. That instance is built with the platform's ClusterService, so it holds
 * all the lock and ping state for this servlet.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.shared.util.ICydeviaLock;
import com.cydevia.alm.shared.util.ICydeviaLockPackage;
import com.cydevia.alm.ui.client.tracker.LockingService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.cluster.ClusterService;
import com.cydevia.platform.core.PlatformContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LockingServiceImpl extends RPCServlet implements LockingService {
    /**
     * The field initializer looks up ClusterService from the platform when the servlet is
     * constructed. All later calls on this servlet share this one instance and its maps.
     */
    private LockingServiceInternal lockingService = new LockingServiceInternal(PlatformContext.getPlatform().lookupService(ClusterService.class));
    @Override
    @NotNull
    public ICydeviaLockPackage acquireLock(@NotNull String userId, @NotNull String objectId, boolean stealable, boolean revisionSupport) {
        // The client's revisionSupport flag becomes the internal checkRevision parameter, which
        // turns on the newest-revision check.
        return lockingService.acquireLock(userId, objectId, stealable, revisionSupport);
    }

    @Override
    @Nullable
    public ICydeviaLock getLock(@NotNull String objectId) {
        return lockingService.getLock(objectId);
    }

    @Override
    public boolean destroyLock(@NotNull ICydeviaLock lock) {
        return lockingService.destroyLock(lock);
    }

    @Override
    public boolean isLocked(@NotNull String objectId) {
        return lockingService.isLocked(objectId);
    }

    @Override
    public boolean pingLock(@NotNull ICydeviaLock lock) {
        return lockingService.pingLock(lock);
    }

}
