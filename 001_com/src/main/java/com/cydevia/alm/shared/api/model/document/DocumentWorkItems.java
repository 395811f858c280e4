package com.cydevia.alm.shared.api.model.document;

import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Work items of a document; iterating gives all of them.
 */
public interface DocumentWorkItems extends IterableWithSize<WorkItem>
{

	/**
	 * Work items that are referenced in the document's content.
	 */
	@NotNull
	IterableWithSize<WorkItem> contained();

	/**
	 * Work items of the document that its content no longer references.
	 */
	@NotNull
	IterableWithSize<WorkItem> unreferenced();

	/**
	 * Contained work items that match the query.
	 */
	@NotNull
	IterableWithSize<WorkItem> filtered(@Nullable String query);

	/**
	 * Whether the work item belongs to the document itself rather than being referenced.
	 */
	boolean isInternal(@NotNull WorkItem workItem);

	/**
	 * Revision of the work item that the document shows.
	 */
	@Nullable
	String revisionOfWorkItem(@NotNull WorkItem workItem);
}
