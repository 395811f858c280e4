/*
 * Creates Plan persistence objects for the data service, either from a URI, from a stored data
 * object, or from a prototype for a new plan. Only newly created plans receive the tracker
 * service. That service must therefore be set through setTrackerService before createNewObject is
 * called, or null is passed on.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.Plan;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class PlanFactory implements IPObjectFactory {
	private ITrackerService trackerService;
	/**
	 * Reports Plan as the common superclass of all objects this factory creates.
	 */
	public Class getCommonSuperclass() {
		return Plan.class;
	}

	@Override
	public IPObject createObjectForURI(SubterraURI uri, IDataService persistence) {
		return new Plan(persistence, uri);
	}

	@Override
	public IPObject createObjectForDAO(IDataObject dao, IDataService persistence) {
		return new Plan(persistence, dao);
	}

	@Override
	public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
		return new Plan(persistence, prototype, trackerService);
	}
	
	
	public void setTrackerService(ITrackerService trackerService) {
		this.trackerService = trackerService;
	}
}
