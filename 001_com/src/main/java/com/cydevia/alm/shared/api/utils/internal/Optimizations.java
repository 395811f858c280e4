package com.cydevia.alm.shared.api.utils.internal;

/**
 * Immutable set of three flags describing the scope given to executeWithOptimizations; the shared
 * constants can be reused freely because no field ever changes.
 */
public final class Optimizations {
    /**
     * The constructor arguments are in the order readOnly, pObjectReuse,
     * notInterestedInAttachmentName, so ALL enables all three.
     */
    public static final Optimizations ALL = new Optimizations(true, true, true);
    /**
     * Keeps object reuse and cached attachment names but permits changes and saves within the
     * scope.
     */
    public static final Optimizations ALL_EXCEPT_READ_ONLY = new Optimizations(false, true, true);
    /**
     * Read-only with object reuse, but attachment names are always fresh instead of possibly
     * cached old versions.
     */
    public static final Optimizations ALL_EXCEPT_ATTACHMENT_NAME = new Optimizations(true, true, false);
    /**
     * Only read-only is set; objects are not reused and attachment names are not taken from cache.
     */
    public static final Optimizations READ_ONLY = new Optimizations(true, false, false);

    private final boolean readOnly;
    private final boolean pObjectReuse;
    private final boolean notInterestedInAttachmentName;

    /**
     * @param readOnly                    means that no changes are done within given scope i.e. workitem and children are only read, no working copies, no save
     * @param pObjectReuse                is allowed for data objects i.e. workitem and every work item retrieved under it can be reused as a pObject and therefore once it is taken from db modifications done in one place under current api method will be visible elsewhere under same scope
     * @param notInterestedInAttachmentName is simple attachment name to optimize caches, means that i.e. in case of calling multiple times api method which returns work item we don't care if already cached old version of attachment name is returned
     */
    public Optimizations(boolean readOnly, boolean pObjectReuse, boolean notInterestedInAttachmentName) {
        this.readOnly = readOnly;
        this.pObjectReuse = pObjectReuse;
        this.notInterestedInAttachmentName = notInterestedInAttachmentName;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isPObjectReuse() {
        return pObjectReuse;
    }

    public boolean isNotInterestedInAttachmentName() {
        return notInterestedInAttachmentName;
    }
}
