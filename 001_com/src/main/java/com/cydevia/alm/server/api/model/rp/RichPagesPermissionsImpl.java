/*
 * Exposes rich page permissions. The tracker policy is fetched once in the constructor and answers
 * whether widgets may be modified. Per-scope permissions come from a scope selector that wraps
 * each chosen scope in a RichPagesInScopePermissionsImpl.
 */
package com.cydevia.alm.server.api.model.rp;

import com.cydevia.alm.shared.api.ScopeSelector;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.internal.ScopeSelectorImpl;
import com.cydevia.alm.shared.api.model.rp.RichPagesInScopePermissions;
import com.cydevia.alm.shared.api.model.rp.RichPagesPermissions;
import com.cydevia.alm.tracker.ITrackerPolicy;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.core.PlatformContext;

import org.jetbrains.annotations.NotNull;

public class RichPagesPermissionsImpl implements RichPagesPermissions {

	@NotNull
	private final ITrackerPolicy trackerPolicy;

	public RichPagesPermissionsImpl() {
		final ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
		trackerPolicy = trackerService.getTrackerPolicy();
	}

	@Override
	public boolean modifyWidgets() {
		return trackerPolicy.canModifyRichPageWidgets();
	}

	@Override
	@NotNull
	public ScopeSelector<RichPagesInScopePermissions> inScope() {
		// Each selection creates a new in-scope permissions object for its scope, so nothing is
		// shared between scopes.
		return new ScopeSelectorImpl<RichPagesInScopePermissions>() {
			@NotNull
			@Override
			protected RichPagesInScopePermissions selected(@NotNull ScopeImpl scope) {
				return new RichPagesInScopePermissionsImpl(scope);
			}
		};
	}

}
