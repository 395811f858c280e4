/*
 * Orders revisions by creation time, earliest first. Null, unresolvable or undated revisions count
 * as time 0, the epoch.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.platform.persistence.model.IRevision;

import java.util.Comparator;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

class RevisionCreatedTimeComparator implements Comparator<IRevision> {
    
    @Override
    public int compare(IRevision revision1, IRevision revision2) {
        long diff = getTime(revision1) - getTime(revision2);
        // The long difference is reduced to -1, 0 or 1 rather than cast to int, which could drop
        // its sign.
        return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
    }
    
    /**
     * Missing, unresolvable or undated revisions count as time 0.
     */
    private long getTime(@Nullable IRevision revision) {
        if (revision == null || revision.isUnresolvable()) {
            return 0;
        }
        Date created = revision.getCreated();
        return created != null ? created.getTime() : 0;
    }

}
