/*
 * Represents the single permission to watch work items; the no-argument constructor uses its id,
 * and the other constructor accepts only that same id.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.platform.security.Permission;

import org.jetbrains.annotations.NotNull;

public class WatchingPermission extends Permission {

	@NotNull
	private static final String PERM_WORKITEM_WATCH = "com.cydevia.tracker.WorkItem.watch";
	
	public WatchingPermission(@NotNull String id) {
		super(id);
		if( ! PERM_WORKITEM_WATCH.equals(id)) {
			throw new IllegalArgumentException("Unknown permission: " + id);
		}
	}
	
	public WatchingPermission() {
		super(PERM_WORKITEM_WATCH);
	}
}
