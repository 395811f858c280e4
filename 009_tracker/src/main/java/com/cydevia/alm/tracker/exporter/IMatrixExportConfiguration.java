/*
 * Configuration for a matrix export: row and column sets, each with its objects, query and
 * revision flag, joined by a link role.
 */
package com.cydevia.alm.tracker.exporter;

import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.platform.persistence.model.IPObjectList;

public interface IMatrixExportConfiguration extends IExportConfiguration {
	String EXPORT_TYPE = "matrix";

	boolean hasRevisionRows();

	IPObjectList getRowObjects();
	
	String getRowQuery();

	boolean hasRevisionColumns();

	IPObjectList getColumnObjects();
	
	String getColumnQuery();

	ILinkRoleOpt getLinkRole();
}
