/*
 * Paste context for DleEventContext that adds DlePermissions, the source project ID and the layout
 * editor provider taken from the model.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DlePermissions;
import com.cydevia.alm.shared.dle.layouts.LayoutEditorProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DlePasteContext extends CommonPartPasteContext<DleEventContext> {

	@NotNull
	private final DlePermissions permissions;

	public DlePasteContext(@NotNull SourceOfPasteProvider sourceProvider, @NotNull DleEventContext eventContext, @NotNull DlePermissions permissions) {
		super(eventContext, sourceProvider);
		this.permissions = permissions;
	}

	@Nullable
	public String getFromProjectId() {
		Scope sourceScope = sourceProvider.getSourceScope();
		return sourceScope != null ? sourceScope.projectId() : null;
	}

	/**
	 * Forwards to the permissions object, which is the same instance that getDlePermissions
	 * returns.
	 */
	public void externalWorkItemAdded(@NotNull WorkItemReference workItemReference) {
		permissions.externalWorkItemAdded(workItemReference);
	}

	@NotNull
	public DlePermissions getDlePermissions() {
		return permissions;
	}

	@NotNull
	public LayoutEditorProvider getLayoutEditorProvider() {
		// Reached through the event context's model and its layouts model.
		return getEventContext().getModel().getLayoutsModel().getLayoutsEditorProvider();
	}

}
