/*
 * Lets the persistence layer create WikiPageAttachment objects in each of three ways: from a URI,
 * from a stored data object, or as a new object from a prototype, each bound to the given data
 * service.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.WikiPageAttachment;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class WikiPageAttachmentFactory implements IPObjectFactory {

    public IPObject createObjectForURI(SubterraURI uri, IDataService persistence) {
        return new WikiPageAttachment(persistence, uri);
    }

    public IPObject createObjectForDAO(IDataObject dao, IDataService persistence) {
        return new WikiPageAttachment(persistence, dao);
    }

    public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
        return new WikiPageAttachment(persistence, prototype);
    }

    @SuppressWarnings("unchecked")
    public Class getCommonSuperclass() {
        // Reports WikiPageAttachment as the class shared by every object this factory creates.
        return WikiPageAttachment.class;
    }
}
