/*
 * Creates Category persistent objects for the data service in one of three ways: from a URI, from
 * a stored data object, or as a new object from a prototype. Each created object receives the same
 * tracker service.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.Category;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class CategoryFactory implements IPObjectFactory
{
	/**
	 * Set through setTrackerService; objects created before that call receive null.
	 */
	private ITrackerService trackerService;
	
	@Override
	public IPObject createObjectForURI(SubterraURI uri, IDataService persistence)
	{
		Category object = new Category(persistence, uri);
		object.setTrackerService(trackerService);
		return object;
	}

	@Override
	public IPObject createObjectForDAO(IDataObject dao, IDataService persistence)
	{
		// The object id is taken from the data object itself.
		Category object = new Category(persistence, dao.getId(), dao);
		object.setTrackerService(trackerService);
		return object;
	}

	@Override
	public IPObject createNewObject(IPrototype prototype, IDataService persistence)
	{
		Category object = new Category(persistence, prototype);
		object.setTrackerService(trackerService);
		return object;
	}

	@Override
	public Class getCommonSuperclass() {
		// Every object this factory creates is a Category.
		return Category.class;
	}

	public void setTrackerService(ITrackerService trackerService) {
		this.trackerService = trackerService;
	}
}
