/*
 * Keeps exclusive, expiring locks on object ids, which may carry a "?revision=" suffix, using two
 * maps keyed by the id with that suffix removed. The locks map holds the lock object, and pingMap
 * holds the time of its last heartbeat. In a cluster both maps are created from the cluster's map
 * store, so every node sees the same entries; otherwise they are plain local HashMaps. A lock
 * expires when it goes unpinged for 3 minutes or once its creation time is older than the
 * configured timeout. Expired locks are removed lazily, when getLock or isLocked next inspects
 * them. Holders must call pingLock periodically to keep a lock alive, and acquireLock can refuse a
 * lock on an attachment that is not its newest revision.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.shared.util.ICydeviaLock;
import com.cydevia.alm.shared.util.ICydeviaLockPackage;
import com.cydevia.alm.shared.util.CydeviaLock;
import com.cydevia.alm.shared.util.CydeviaLockPackage;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IAttachmentBase;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.web.internal.server.AttachmentsServlet;
import com.cydevia.alm.ui.client.tracker.LockingService;
import com.cydevia.alm.ui.server.wiki.util.DateTimeUtils;
import com.cydevia.cluster.ClusterService;
import com.cydevia.platform.core.PlatformContext;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LockingServiceInternal implements LockingService {

    /**
     * The object id prefix for work item attachments. What follows is three slash-separated
     * segments, and the last may end with "?revision=N".
     */
    @NotNull
    public static final String WI_ATTACHMENT = "wi:";

    /**
     * The object id prefix for document attachments. What follows is four slash-separated
     * segments, and the last may end with "?revision=N".
     */
    public static final String MODULE_ATTACHMENT = "module:";

    private IProjectService projectService;

    /**
     * Both timeouts are computed on first use and then cached; the init flags record whether that
     * has happened.
     */
    private Long timeout;
    private Long pingTimeout;
    private boolean init = false;
    private boolean initPing = false;
    /**
     * The constructor reassigns both maps, so these initial HashMaps are always replaced.
     */
    private Map<String, ICydeviaLock> locks = new HashMap<String, ICydeviaLock>();
    private Map<String, Date> pingMap = new HashMap<String, Date>();

    public LockingServiceInternal(@NotNull ClusterService clusterService) {
        if (clusterService.isCluster()) {
            String clusterId = clusterService.info().getCluster().getId();
            // Both store locations are derived from the cluster id, so nodes in the same cluster
            // resolve to the same shared maps.
            locks = clusterService.store().createMapStore(clusterService.location().cluster(clusterId).diagramLock());
            pingMap = clusterService.store().createMapStore(clusterService.location().cluster(clusterId).diagramPing());
        } else {
            locks = new HashMap<String, ICydeviaLock>();
            pingMap = new HashMap<String, Date>();
        }
    }

    @Override
    @NotNull
    public ICydeviaLockPackage acquireLock(@NotNull String userId, @NotNull String objectId, boolean stealable, boolean checkRevision) {
        // The revision check runs before the synchronized block. An older revision yields a
        // package with no lock and status 2, and no lock is created.
        if (checkRevision) {
            IAttachmentBase attachment = extractAttachment(objectId);
            if (!isNewestRevision(attachment)) {
                return new CydeviaLockPackage(null, 2);
            }
        }
        // Removing the revision suffix makes every revision of the same object compete for one
        // lock.
        objectId = stripRevision(objectId);
        synchronized (this) {
            // getLock also purges an expired lock, so a lock that has timed out does not block a
            // new acquisition.
            ICydeviaLock lock = getLock(objectId);
            if (lock == null) {
                lock = new CydeviaLock(userId, getUserName(userId), new Date(System.currentTimeMillis()), objectId, stealable);
                locks.put(objectId, lock);
                // The ping entry is seeded at creation time because isTimedOut treats a missing
                // ping as expired.
                pingMap.put(objectId, new Date(System.currentTimeMillis()));
                return new CydeviaLockPackage(lock, 1);
            } else {
                // Any live lock yields status 3 with no lock, even when it is held by the same
                // userId.
                return new CydeviaLockPackage(null, 3);
            }
        }
    }

    @NotNull
    protected String getUserName(@NotNull String userId) {
        if (projectService == null) {
            // The project service is looked up lazily on first need and then reused.
            projectService = PlatformContext.getPlatform().lookupService(IProjectService.class);
        }
        IUser user = projectService.getUser(userId);
        return user.getName();
    }

    @NotNull
    protected Long getTimeout() {
        if (!init) {
            // The system property is read in minutes and defaults to 480. For example, 480 * 60 *
            // 1000 gives 28,800,000 ms. A value of 0 disables the age limit in isTimedOut.
            Integer minutes = Integer.getInteger("com.cydevia.ui.lock.timeout", 8 * 60);
            timeout = minutes.longValue() * 60 * 1000;
            init = true;
        }
        return timeout;
    }

    @NotNull
    protected Long getPingTimeout() {
        if (!initPing) {
            // The ping timeout is fixed at 180,000 ms (3 minutes) and no property can change it.
            pingTimeout = (long)3 * 60 * 1000;
            initPing = true;
        }
        return pingTimeout;
    }

    @Override
    @Nullable
    public synchronized ICydeviaLock getLock(@NotNull String objectId) {
        objectId = stripRevision(objectId);
        ICydeviaLock lock = locks.get(objectId);
        if (lock != null) {
            if (!isTimedOut(lock)) {
                // The elapsed time since the lock was created is recalculated on every read, so
                // callers see a current value.
                lock.setTimeDifference(DateTimeUtils.getDifferenceTime(lock.getTimestamp(), new Date(System.currentTimeMillis())));
                return lock;
            } else {
                // An expired lock is removed from both maps before null is returned.
                destroyLock(lock);
                return null;
            }
        }
        return null;
    }

    @Override
    public synchronized boolean destroyLock(@NotNull ICydeviaLock lock) {
        ICydeviaLock oldLock = locks.get(lock.getObjectId());
        // The comparison uses equals against the stored lock. A lock object that differs from the
        // one currently stored for its id removes nothing and returns false, including when no
        // lock is stored.
        if (lock.equals(oldLock)) {
            locks.remove(oldLock.getObjectId());
            pingMap.remove(oldLock.getObjectId());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public synchronized boolean isLocked(@NotNull String objectId) {
        objectId = stripRevision(objectId);
        ICydeviaLock lock = locks.get(objectId);
        if (lock == null) {
            return false;
        }
        if (isTimedOut(lock)) {
            destroyLock(lock);
            return false;
        }
        return true;
    }

    /**
     * Lock age is measured from the lock's creation timestamp, which pings never refresh. A lock
     * that is pinged regularly therefore still expires once getTimeout() has elapsed since it was
     * created.
     */
    private boolean isTimedOut(@NotNull ICydeviaLock lock) {
        Date date = pingMap.get(lock.getObjectId());
        // With no ping entry, the lock is considered expired at once.
        if (date == null) {
            return true;
        }
        Long pingLockTime = date.getTime();
        Long currentTime = System.currentTimeMillis();
        Long lockTime = lock.getTimestamp().getTime();

        // For example, with a ping at time T, a check at T + 181,000 ms exceeds the 180,000 ms
        // window and reports a timeout.
        if ((currentTime - getPingTimeout()) > pingLockTime) {
            return true;
        }

        if (getTimeout() == 0L) {
            return false;
        }
        if ((currentTime - getTimeout()) > lockTime) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for ids with neither prefix, and isNewestRevision treats null as newest. An id
     * with fewer segments than its prefix requires makes the array indexing throw.
     */
    @Nullable
    private IAttachmentBase extractAttachment(@NotNull String attachmentPath) {
        if (attachmentPath.startsWith(WI_ATTACHMENT)) {
            attachmentPath = attachmentPath.substring(WI_ATTACHMENT.length());
            String[] parts = attachmentPath.split("/");
            // The "?" is escaped because split takes a regex. When the suffix is present, its
            // second part is passed as the revision; otherwise null is passed.
            String[] revisionParts = parts[2].split("\\?revision=");
            IAttachment attachment = (IAttachment)AttachmentsServlet.getAttachment(revisionParts[0], parts[0], AttachmentsServlet.Namespace.WORKITEM, null, parts[1],
                    revisionParts.length == 2 ? revisionParts[1] : null);
            return attachment;
        } else if (attachmentPath.startsWith(MODULE_ATTACHMENT)) {
            attachmentPath = attachmentPath.substring(MODULE_ATTACHMENT.length());
            String[] parts = attachmentPath.split("/");

            String[] revisionParts = parts[3].split("\\?revision=");
            IModuleAttachment attachment = (IModuleAttachment)AttachmentsServlet.getAttachment(revisionParts[0], parts[0], AttachmentsServlet.Namespace.MODULE, parts[1], parts[2],
                    revisionParts.length == 2 ? revisionParts[1] : null);
            return attachment;
        }
        return null;
    }

    /**
     * Both kinds of attachment follow the same rule: a missing revision counts as 0, meaning
     * current. For example, lastRevision "12" with revision "10" returns false, while revision
     * "12" or no revision returns true. Revision strings must be numeric, or Integer.valueOf
     * throws.
     */
    private boolean isNewestRevision(@Nullable IAttachmentBase attachment) {
        if (attachment instanceof IAttachment) {
            IAttachment att = (IAttachment)attachment;
            String lastRevisionString = att.getLastRevision();
            String revisionString = att.getRevision();
            int lastRevision = lastRevisionString != null ? Integer.valueOf(lastRevisionString) : 0;
            int revision = revisionString != null ? Integer.valueOf(revisionString) : 0;
            if (revision != 0 && lastRevision > revision) {
                return false;
            } else {
                return true;
            }
        } else if (attachment instanceof IModuleAttachment) {
            IModuleAttachment att = (IModuleAttachment)attachment;
            String lastRevisionString = att.getLastRevision();
            String revisionString = att.getRevision();
            int lastRevision = lastRevisionString != null ? Integer.valueOf(lastRevisionString) : 0;
            int revision = revisionString != null ? Integer.valueOf(revisionString) : 0;
            if (revision != 0 && lastRevision > revision) {
                return false;
            } else {
                return true;
            }
        } else {
            // Null and any other attachment type count as newest, so locking is allowed.
            return true;
        }
    }

    @NotNull
    private String stripRevision(@NotNull String objectId) {
        // For example, "wi:a/b/f.png?revision=5" becomes "wi:a/b/f.png", and an id without the
        // marker comes back unchanged.
        return objectId.split("\\?revision=")[0];
    }

    @Override
    public synchronized boolean pingLock(@NotNull ICydeviaLock lock) {
        // A ping refreshes the heartbeat only for the lock currently stored under its id, and only
        // while its ping entry exists. It leaves the creation-time age limit unchanged.
        if (lock.equals(locks.get(lock.getObjectId()))) {
            Date date = pingMap.get(lock.getObjectId());
            if (date != null) {
                pingMap.put(lock.getObjectId(), new Date(System.currentTimeMillis()));
                return true;
            }
        }
        return false;
    }
}
