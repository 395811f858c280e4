package com.cydevia.alm.reindexer;

import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.List;

/**
 * Index rebuilding service
 */
public interface IIndexRefreshService {

	/**
	 * Starts index(es) refresh in background job, report job status on {@link IJob}
	 * 
	 * @param indexes
	 *            index names - e.g. WorkItem, Attachment etc.
	 * @param contextId
	 *            project context
	 * @param nodeId
	 *            optional node in cluster where the job should run
	 */
	public IJob startIndexRefresh(List<String> indexes, IContextId contextId, String nodeId) throws GenericJobException;

	/**
	 * Starts index(es) refresh in background job, report job status on {@link IJob}
	 * 
	 * @param indexes
	 *            indexes to rebuild, separated by comma, e.g. "WorkItem,Build"
	 * @param contextId
	 *            project context
	 * @param nodeId
	 *            optional node in cluster where the job should run
	 */
	public IJob startIndexRefresh(String indexes, String query, IContextId contextId, String nodeId)
			throws GenericJobException;

	/**
	 * Reindex artifacts containing any of enumeration options
	 * 
	 * @param changedOptionIds
	 *            enumeration option ids
	 * @param enumId
	 *            enumeration id
	 * @param typeId
	 *            type id, may be e.g. "Task" or any other work item type
	 * @param scope
	 *            scope
	 */
	public void handleEnumerationChange(String[] changedOptionIds, String enumId, String typeId, IContextId scope);

	/**
	 * Reindex artifacts containing enumeration
	 * 
	 * @param enumId
	 *            enumeration id
	 * @param typeId
	 *            type id, may be e.g. "Task" or any other work item type
	 * @param scope
	 *            scope
	 */
	public void handleEnumerationChange(String enumId, String typeId, IContextId scope);

	/**
	 * Reindex work items that may use any of the given custom fields. A null id array restricts by
	 * type only; an empty array still adds the incompatible-fields clause.
	 */
	public void handleCustomFieldChange(String[] changedCustomFieldIds, String typeId, IContextId scope);

}
