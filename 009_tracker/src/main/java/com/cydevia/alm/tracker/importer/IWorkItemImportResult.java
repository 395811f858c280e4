package com.cydevia.alm.tracker.importer;

import com.cydevia.alm.tracker.model.IWorkItem;

import java.util.List;

/**
 * Import result that tells which work items were created, updated or touched in all.
 */
public interface IWorkItemImportResult extends IImportCommand.IImportResult {

	/**
	 * Each query pairs with the count of the same name.
	 */
	String getAllQuery();

	int getAllCount();

	String getUpdatedQuery();

	int getUpdatedCount();

	String getCreatedQuery();

	int getCreatedCount();

	List<IWorkItem> getCreatedWorkItems();
}
