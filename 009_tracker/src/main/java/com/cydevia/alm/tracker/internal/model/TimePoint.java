/*
 * Persistent time point whose name, description, time, closed flag, earliest planned start and id
 * are read and written by key through the inherited value accessors. Looking up work items
 * delegates to the time points manager of the tracker service, so setTrackerService must be called
 * before getWorkItemsFromTimepoint. The id comes from the local id's object name once the object
 * is persisted, and from the stored "id" value before that.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class TimePoint extends GroupUniqueObject implements ITimePoint {

	private ITrackerService trackerService;
	
	public TimePoint(IDataService dataSvc, IPrototype prototype) {
		super(dataSvc, prototype);
	}

	public TimePoint(IDataService dataSvc, SubterraURI uri) {
		super(dataSvc, uri);
	}

	public TimePoint(IDataService dataSvc, SubterraURI uri, IDataObject dao) {
		super(dataSvc, uri, dao);
	}

	public Text getDescription() {
		return (Text) getValue("description");
	}

	public String getName() {
		return (String) getValue("name");
	}

	public IPObjectList getWorkItemsFromTimepoint() {
		// The tracker service stays null until setTrackerService is called; without it this call
		// throws NullPointerException.
		IPObjectList iWorkItems = trackerService.getTimePointsManager().getWorkItemsFromTimepoint(this);
		return iWorkItems;
	}

	public void setTrackerService(final ITrackerService trackerService) {
		this.trackerService = trackerService;
	}

	public DateOnly getTime() {
		return (DateOnly) getValue("time");
	}

	public boolean isClosed() {
		// A missing "closed" value reads as not closed.
		Boolean value = (Boolean) getValue("closed");
		return value == null ? false : value.booleanValue();
	}

	public void setDescription(Text description) {
		setValue("description", description);
	}

	public void setName(String name) {
		setValue("name", name);
	}

	public void setClosed(boolean closed) {
		setValue("closed", closed);
	}

	public DateOnly getEarliestPlannedStart() {
		return (DateOnly) getValue("earliestPlannedStart");
	}

	public void setEarliestPlannedStart(DateOnly date) {
		setValue("earliestPlannedStart", date);
	}
	/**
	 * Once persisted, the local id's object name is used instead of the stored "id" value.
	 */
	@Override
	public String getId() {
		return isPersisted() ? getLocalId().getObjectName() : (String) getValue("id");
	}
}
