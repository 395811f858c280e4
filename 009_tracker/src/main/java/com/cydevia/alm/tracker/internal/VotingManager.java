package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.IVotingManager;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads voting settings per work item context and counts votes by asking the user side which items
 * each user voted for.
 */
public class VotingManager implements IVotingManager {

	private IProjectService projectService;
	private ITrackerService trackerService;
    private IRepositoryConfigService configService;
	
    private final String VOTING_MANAGER_CONFIG = "com.cydevia.votingmanager.config";
    
    public VotingManager(IRepositoryConfigService configService, IProjectService projectService, ITrackerService trackerService) {
    	this.configService = configService;
    	this.projectService = projectService;
        this.trackerService = trackerService;
    }

    @Override
    public boolean canVote(ITrackerUser user, IWorkItem item) {
    	// A user who already voted, or an item whose context has voting disabled, is refused
    	// before the limit is read.
    	if (hasVoted(user, item) || !isVotingEnabled(item)) {
    		return false;
    	}
    	
    	VotingManagerConfig configurationData = getConfigurationData(item);
    	// The limit counts all items the user voted for, not per project; with the default limit
    	// of 10 the eleventh vote is refused.
    	if (user.getVotedItems().size() < configurationData.getLimit()) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Creates a list of popular work items. The list includes only the work items which have votes. Ordering is by the number of votes descending.
     * The votes of all users are counted.
     * 
     * @param projects not used
     * @return list of popular work items
     */
    public List getPopularWorkItems(IProject[] projects) {
        // Maps work item to vote count, built by walking every user's voted items once.
        final Map votes = new HashMap();
        IPObjectList users = this.projectService.getUsers();
        Iterator iter = users.iterator();
        while(iter.hasNext()) {
            IUser user = (IUser) iter.next();
            ITrackerUser trackerUser = this.trackerService.getTrackerUser(user);
            // Users without a tracker counterpart contribute no votes.
            if (trackerUser != null) {
            	IPObjectList votedItems = trackerUser.getVotedItems();
				for (Iterator iterator = votedItems.iterator(); iterator.hasNext(); ) {
	            	IWorkItem item = (IWorkItem)iterator.next();
	            	Integer voteCount = (Integer)votes.get(item);
	            	if (voteCount == null) {
	            		voteCount = new Integer(0);
	            	}
	            	votes.put(item, new Integer(voteCount.intValue() + 1));
	            }
            }
        }
        
        List popularItems = new ArrayList(votes.keySet());
        // Sorts by count descending; counts are small positive numbers, so subtraction cannot
        // overflow. Ties keep no defined order because the keys come from a hash map.
        Collections.sort(popularItems, new Comparator() {
			public int compare(Object o1, Object o2) {
				Integer int1 = (Integer) votes.get(o1);
				int i1 = int1 != null ? int1.intValue() : 0;
				Integer int2 = (Integer) votes.get(o2);
				int i2 = int2 != null ? int2.intValue() : 0;
				return i2 - i1;
				}
		});
        
        return popularItems;
    }


    /**
     * Builds a user query matching users whose votes field holds this item's URI.
     */
    private String getVotesQuery(IWorkItem item) {
        return "votes:\"" + item.getUri().toString() +"\"";
    }
    
	/**
	 * Retrieve a list of users who voted for a work item
	 * @param item
	 * @return Users
	 */		
	public IPObjectList getVotes(IWorkItem item) {
        // Both vote queries check visibility first, so a caller without the right gets the
        // policy's failure rather than a list or count.
        this.trackerService.getTrackerPolicy().checkCanSeeVotes(item);
        return this.projectService.searchUsers(getVotesQuery(item), "name");
	}
	
	/**
	 * Retrieve count of users who voted for a work item
	 * @param item
	 * @return number of users
	 */	
	public int getVotesCount(IWorkItem item) {
        this.trackerService.getTrackerPolicy().checkCanSeeVotes(item);
        return this.projectService.countUsers(getVotesQuery(item));
	}
	
	/**
	 * Check if a user has already voted for a work item
	 * @param user
	 * @param item
	 * @return Status
	 */	
	public boolean hasVoted(ITrackerUser user, IWorkItem item) {
		return user.getVotedItems().contains(item);
	}
	
	/**
	 * Check whether voting is enabled for this work item
	 * @param item
	 * @return status
	 */	
	public boolean isVotingEnabled(IWorkItem item) {
		VotingManagerConfig configurationData = this.getConfigurationData(item);
		return !configurationData.isDisabled();
	}
	
	/**
	 * When no configuration is stored for the context, defaults apply: voting enabled, limit 10.
	 */
	private VotingManagerConfig getConfigurationData(IWorkItem item) {
        final IConfig config = this.configService.getReadConfiguration(VOTING_MANAGER_CONFIG, item.getContextId());
		VotingManagerConfig configurationData;
		if (config != null) {
			configurationData = (VotingManagerConfig)config.getData();
		} else {
	        // Void configuration data implies that no config file was found
			configurationData = new VotingManagerConfig();
		}
		return configurationData;
	}
	
}
