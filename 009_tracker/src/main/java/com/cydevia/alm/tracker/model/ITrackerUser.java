/*
 * Extends a user with the work items they created, are assigned to, watch or voted for, plus calls
 * to start or stop watching and to vote or unvote.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.persistence.model.IPObjectList;

public interface ITrackerUser extends IUser {

    String KEY_VOTES = "votes";
    String KEY_WATCHES = "watches";

    IPObjectList getCreatedItems();

    IPObjectList getAssignedToItems();

    IPObjectList getWatchedItems();

    IPObjectList getVotedItems();

    void doWatchItem(IWorkItem wi);

    void stopWatchingItem(IWorkItem wi);

    boolean canVote(IWorkItem wi);

    boolean hasVoted(IWorkItem wi);

    boolean vote(IWorkItem wi);

    boolean unvote(IWorkItem wi);

    boolean isWatching(IWorkItem wi);
}
