/*
 * Declares queries about votes on work items: whether voting is enabled, whether a user can vote
 * or has voted, the vote count and vote list, and popular work items across an array of projects.
 */
package com.cydevia.alm.tracker;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.List;

public interface IVotingManager {

    public boolean canVote(ITrackerUser user, IWorkItem workitem);
    public boolean isVotingEnabled(IWorkItem workitem);
    public int getVotesCount(IWorkItem workitem);

    public IPObjectList getVotes(IWorkItem workitem);

    public boolean hasVoted(ITrackerUser user, IWorkItem workitem);

    public List getPopularWorkItems(IProject[] projects);
}
