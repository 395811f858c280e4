package com.cydevia.alm.shared.api.model.document;

import com.cydevia.alm.shared.api.model.wi.UpdatableWorkItem;

import org.jetbrains.annotations.NotNull;

/**
 * Updatable view of a document's work items; adds creation on top of the read-only operations.
 */
public interface UpdatableDocumentWorkItems extends DocumentWorkItems {

	/**
	 * Creates new work item of the given type in the project containing this document.
	 */
	@NotNull
	UpdatableWorkItem create(@NotNull String type);
}
