/*
 * Extends a revision with its tracker user and linked work items as all, direct and derived lists,
 * each with a matching query string.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IRevision;

public interface ITrackerRevision extends IRevision {
    ITrackerUser getTrackerUser();

    IPObjectList getLinkedWIs();

    IPObjectList getLinkedWIsDerived();

    String getLinkedWIsDerivedQuery();

    IPObjectList getLinkedWIsDirect();

    String getLinkedWIsDirectQuery();

    String getLinkedWIsQuery();
}
