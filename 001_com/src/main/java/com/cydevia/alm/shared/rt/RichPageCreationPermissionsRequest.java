/*
 * Carries a project id and a space id. When initialized with a read-only transaction, it asks the
 * rich-page permissions for that project scope whether creation is allowed and stores the answer
 * for canCreate, which returns false until initialize has run.
 */
package com.cydevia.alm.shared.rt;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.rp.RichPagesInScopePermissions;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichPageCreationPermissionsRequest implements CanBeInitializedOnServer {

	private String projectId;
	private String spaceId;
	private boolean canCreate;
	
	public RichPageCreationPermissionsRequest() {
		//all required fields are empty
	}
	
	public RichPageCreationPermissionsRequest(@Nullable String projectId, @NotNull String spaceId) {
		this.projectId = projectId;
		this.spaceId = spaceId;
	}
	
	@Override
	@GwtIncompatible
	public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
		RichPagesInScopePermissions spaceOrProject = transaction.richPages().can().inScope().forProject(projectId);
		canCreate = spaceOrProject.create();
	}

	public boolean canCreate() {
		return canCreate;
	}


}
