/*
 * Configuration for a flat table export that keeps the work item list and its query in the active
 * contract.
 */
package com.cydevia.alm.tracker.exporter;

import com.cydevia.platform.persistence.model.IPObjectList;

public interface ITableExportConfiguration extends IExportConfiguration {
	String EXPORT_TYPE = "table";
	
	@Override
	IPObjectList getWorkItems();
	
	@Override
	String getQuery();
}
