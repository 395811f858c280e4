/*
 * Creates WikiPage objects for the persistence layer, whether new from a prototype, from a stored
 * data object or from a URI, each bound to the given data service.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.WikiPage;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class WikiPageFactory implements IPObjectFactory
{
	public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
		return new WikiPage(persistence, prototype);
	}

	public IPObject createObjectForDAO(IDataObject dao, IDataService dataService) {
		return new WikiPage(dataService, dao);
	}

	public IPObject createObjectForURI(SubterraURI uri, IDataService dataService) {
		return new WikiPage(dataService, uri);
	}

	@SuppressWarnings("unchecked")
	public Class getCommonSuperclass() {
		// Every object the three create methods return is a WikiPage, which this reports.
		return WikiPage.class;
	}
}
