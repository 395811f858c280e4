/*
 * Represents the single permission to vote on work items; the no-argument constructor uses its id,
 * and the other constructor accepts only that same id.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.platform.security.Permission;

import org.jetbrains.annotations.NotNull;

public class VotingPermission extends Permission {

	@NotNull
	private static final String PERM_WORKITEM_VOTE = "com.cydevia.tracker.WorkItem.vote";
	
	public VotingPermission(@NotNull String id) {
		super(id);
		if( ! PERM_WORKITEM_VOTE.equals(id)) {
			throw new IllegalArgumentException("Unknown permission: " + id);
		}
	}
	
	public VotingPermission() {
		super(PERM_WORKITEM_VOTE);
	}
}
