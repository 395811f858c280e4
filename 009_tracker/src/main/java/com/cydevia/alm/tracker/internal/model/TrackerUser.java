/*
 * Extends a project user with tracker behaviour: voting on and watching work items, and listing
 * the items the user authored or is assigned to. Votes and watches are the persisted "votes" and
 * "watches" list properties, and the vote, unvote, watch and stop-watching helpers add to or
 * remove from those lists. getSecurityReferee returns the checks that guard changes to each of
 * those two properties. Voting decisions and work-item queries go through the tracker service, so
 * setTrackerService must run before canVote, hasVoted, the item queries or the referees are used.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.internal.model.User;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.ISecurityReferee;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

@SuppressWarnings("nls")
public class TrackerUser extends User implements ITrackerUser {

	/**
	 * Set only through the setter and null until then; every method that dereferences it throws
	 * NullPointerException if called earlier.
	 */
	private ITrackerService trackerService;

	public void setTrackerService(ITrackerService trackerService)
	{
		this.trackerService = trackerService;
	}
	
	public TrackerUser(final IDataService dataSvc, final IPrototype prototype) {
		super(dataSvc, prototype);

	}

	public TrackerUser(final IDataService dataSvc, final SubterraURI contextId, final IDataObject dao) {
		super(dataSvc, contextId, dao);
	}

	public TrackerUser(final IDataService dataSvc, final SubterraURI contextId) {
		super(dataSvc, contextId);
	}

	@Override
	public boolean canVote(final IWorkItem workItem) {
		// Eligibility is decided entirely by the voting manager, and the "votes" referee uses this
		// same method to refuse adding a vote.
		return trackerService.getVotingManager().canVote(this, workItem);
	}

	@Override
	public void doWatchItem(final IWorkItem workItem) {
		final IPObjectList watches = getWatchedItems();
		// The contains check keeps the watch list free of duplicates: watching the same item twice
		// leaves one entry.
		if (!watches.contains(workItem)) {
			watches.add(workItem);
		}

	}

	@Override
	public IPObjectList getAssignedToItems() {
		// With login name "u1" the query is "assignee.id:u1", so it matches work items whose
		// assignee id equals this user's login name.
		final String query = "assignee.id:" + getLoginName();
		return trackerService.queryWorkItems(query, null);
	}

	@Override
	public IPObjectList getCreatedItems() {
		// Same query shape as getAssignedToItems, matched on the author field instead of the
		// assignee.
		final String query = "author.id:" + getLoginName();
		return trackerService.queryWorkItems(query, null);
	}

	@Override
	public IPObjectList getVotedItems() {
		return (IPObjectList) getValue("votes");
	}

	@Override
	public IPObjectList getWatchedItems() {
		return (IPObjectList) getValue("watches");
	}

	@Override
	public ISecurityReferee getSecurityReferee(final String propertyName) {
		// Copied to a local so the anonymous referees below keep the service reference current
		// when this method ran.
		final ITrackerService service = trackerService;
		// Only "votes" and "watches" get custom referees; any other property name falls through to
		// the inherited referee.
		if ("votes".equals(propertyName)) {
			return new ISecurityReferee() {
				@Override
				public void checkAdd(final Object refereedObject, final Object value) {
					// The value is cast first, so adding something that is not a work item throws
					// ClassCastException before any check runs.
					checkAdd((IWorkItem) value);
				}

				private void checkAdd(final IWorkItem workItem) {
					// A null value skips every check and leaves the bypass flag untouched.
					if (workItem != null) {
						// Two gates run in order: the voting manager's canVote, which fails with a
						// localized message naming the item id and user name, then the tracker
						// policy; either one throwing aborts the add.
						if (!TrackerUser.this.canVote(workItem)) {
							throw new UserFriendlyRuntimeException(Localization.getString("form.workitem.message.cannotAddVote",
							
										new String[] {workItem.getId(), TrackerUser.this.getName()}));
						}
						// need secondary security check
						service.getTrackerPolicy().checkCanAddVote(workItem, TrackerUser.this);
						// security check is already performed, no need to do that again for same operation
						TrackerUser.this.setBypassInstanceModificationSecurityCheck(true);
					}
				}

				@Override
				public void checkModify(final Object refereedObject, final Object from, final Object to) {
					// A modify counts as removing the old value and then adding the new one, so
					// both checks must pass; a null on either side skips that half.
					checkRemove(refereedObject, from);
					checkAdd(refereedObject, to);
				}

				@Override
				public void checkRemove(final Object refereedObject, final Object value) {
					if (value != null) {
						final IWorkItem workItem = (IWorkItem) value;
						// Removal is refused whenever voting is disabled for the item; unlike
						// adding, there is no per-user canVote check.
						if (!service.getVotingManager().isVotingEnabled(workItem)) {
							throw new UserFriendlyRuntimeException(Localization.getString("form.workitem.message.cannotRemoveVote"));
						}
						// need secondary security check
						service.getTrackerPolicy().checkCanRemoveVote(workItem, TrackerUser.this);
						// security check is already performed, no need to do that again for same operation
						TrackerUser.this.setBypassInstanceModificationSecurityCheck(true);
					}
				}
			};
		} else if ("watches".equals(propertyName)) {
			return new ISecurityReferee() {
				@Override
				public void checkAdd(final Object refereedObject, final Object value) {
					checkAdd((IWorkItem) value);
				}

				private void checkAdd(final IWorkItem workItem) {
					// Watches have no voting-manager gate; only the tracker policy check applies.
					if (workItem != null) {
						// need secondary security check
						service.getTrackerPolicy().checkCanAddWatch(workItem, TrackerUser.this);
						// security check is already performed, no need to do that again for same operation
						TrackerUser.this.setBypassInstanceModificationSecurityCheck(true);
					}
				}

				@Override
				public void checkModify(final Object refereedObject, final Object from, final Object to) {
					checkRemove(refereedObject, from);
					checkAdd(refereedObject, to);
				}

				@Override
				public void checkRemove(final Object refereedObject, final Object value) {
					// As with votes, a null removal is skipped without any check.
					if (value != null) {
						final IWorkItem workItem = (IWorkItem) value;
						// need secondary security check
						service.getTrackerPolicy().checkCanRemoveWatch(workItem, TrackerUser.this);
						// security check is already performed, no need to do that again for same operation
						TrackerUser.this.setBypassInstanceModificationSecurityCheck(true);
					}
				}
			};
		} else {
			return super.getSecurityReferee(propertyName);
		}
	}

	@Override
	public boolean hasVoted(final IWorkItem workItem) {
		// Answered by the voting manager rather than by reading getVotedItems.
		return trackerService.getVotingManager().hasVoted(this, workItem);
	}

	@Override
	public boolean isWatching(final IWorkItem workItem) {
		return getWatchedItems().contains(workItem);
	}

	@Override
	public void stopWatchingItem(final IWorkItem workItem) {
		getWatchedItems().remove(workItem);
	}

	@Override
	public boolean unvote(final IWorkItem workItem) {
		// Returns whatever the list's remove reports.
		return getVotedItems().remove(workItem);
	}

	@Override
	public boolean vote(final IWorkItem workItem) {
		// Unlike doWatchItem, no contains check is made here, so any duplicate handling is left to
		// the list's add.
		return getVotedItems().add(workItem);
	}

}
