/*
 * Inputs for one work report: title, context, period bounds, time scale, timeline and record-list
 * flags, groupings, extra properties, and the work items given as a list or a query.
 */
package com.cydevia.alm.tracker.workreport;

import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Date;
import java.util.List;
import java.util.Properties;

public interface IWorkReportConfiguration {
	
	String getTitle();

	IContextId getContextId();

	Date getPeriodStart();
	Date getPeriodEnd();
	
	String getTimeScale();			// may be null for no grid

	boolean getIncludeTimeline();

	boolean getIncludeWorkRecordList();
	
	List getGroupings();
	
	Properties getProperties();

	IPObjectList getWorkItems();
	String getWorkItemsQuery();
}
