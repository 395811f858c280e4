/*
 * Mutable bean implementing IWorkReportConfiguration: the constructor sets title and properties,
 * setters fill the rest, and each getter except getGroupings returns its field as stored, with no
 * checks.
 */
package com.cydevia.alm.tracker.workreport;

import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class WorkReportConfiguration implements IWorkReportConfiguration {

	private String title;
	/**
	 * Kept as passed, so getProperties returns the caller's own object and later changes show
	 * through.
	 */
	private Properties props;
	private String timeScale;
	private List groupings;
	private Date periodStart;
	private Date periodEnd;
	/**
	 * Independent of query; setting one never clears the other, so both may be present.
	 */
	private IPObjectList workItems;
	private String query;
	private IContextId contextId;
	/**
	 * Defaults to true while includeWorkRecordList defaults to false, so a bare instance includes
	 * only the timeline.
	 */
	private boolean includeTimeline = true;
	private boolean includeWorkRecordList;
	
	public WorkReportConfiguration(String title, Properties props) {
		this.title = title;
		this.props = props;
	}
	
	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public Properties getProperties() {
		return props;
	}

	@Override
	public IContextId getContextId() {
		return contextId;
	}

	public void setContextId(IContextId contextId) {
		this.contextId = contextId;
	}
	
	@Override
	public List getGroupings() {
		// Falls back to the shared immutable empty list when nothing was set, so callers never get
		// null but cannot add to the result.
		return groupings!=null ? groupings : Collections.EMPTY_LIST;
	}

	public void setGroupings(List groupings) {
		this.groupings = groupings;
	}

	@Override
	public Date getPeriodStart() {
		return periodStart;
	}

	public void setPeriodStart(Date periodStart) {
		this.periodStart = periodStart;
	}

	@Override
	public Date getPeriodEnd() {
		return periodEnd;
	}

	public void setPeriodEnd(Date periodEnd) {
		this.periodEnd = periodEnd;
	}

	@Override
	public String getTimeScale() {
		return timeScale;
	}

	@Override
	public boolean getIncludeTimeline() {
		return includeTimeline;
	}
	
	public void setIncludeTimeline(boolean includeTimeline) {
		this.includeTimeline = includeTimeline;
	}
	
	/**
	 * Null is accepted and, per the interface, means no grid.
	 */
	public void setTimeScale(String timeScale) {
		this.timeScale = timeScale;
	}

	public void setIncludeWorkRecordList(boolean includeWorkRecordList) {
		this.includeWorkRecordList = includeWorkRecordList;
	}
	
	@Override
	public boolean getIncludeWorkRecordList() {
		return includeWorkRecordList;
	}

	@Override
	public IPObjectList getWorkItems() {
		return workItems;
	}
	public void setWorkItems(IPObjectList objs) {
		this.workItems = objs;
	}

	public void setWorkItemsQuery(String query) {
		this.query = query;
	}
	
	@Override
	public String getWorkItemsQuery() {
		return query;
	}
}
