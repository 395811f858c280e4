/*
 * Answers whether rich pages may be created in one scope by asking the platform persistence policy
 * about the RichPage type in that scope's context id.
 */
package com.cydevia.alm.server.api.model.rp;

import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.rp.RichPagesInScopePermissions;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.base.data.identification.IContextId;

import org.jetbrains.annotations.NotNull;

public class RichPagesInScopePermissionsImpl implements RichPagesInScopePermissions {

	@NotNull
	private final IContextId contextId;

	public RichPagesInScopePermissionsImpl(@NotNull ScopeImpl scope) {
		this.contextId = scope.toContextId();
	}

	@Override
	public boolean create() {
		// The data service is looked up on every call, while the context id was fixed at
		// construction.
		IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
		return dataService.getPersistencePolicy().canCreateInstances(
				"RichPage", contextId);
	}

}
