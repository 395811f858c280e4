/*
 * Persistence factory that turns a URI, a stored data object or a prototype into a
 * ModuleAttachment, passing the data service to each of the three constructors.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.ModuleAttachment;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class ModuleAttachmentFactory implements IPObjectFactory {

    @Override
    public IPObject createObjectForURI(SubterraURI uri, IDataService persistence) {
        ModuleAttachment object = new ModuleAttachment(persistence, uri);
        return object;
    }

    @Override
    public IPObject createObjectForDAO(IDataObject dao, IDataService persistence) {
        // The object is built around the existing stored data and takes its id from that data.
        ModuleAttachment object = new ModuleAttachment(persistence, dao.getId(), dao);
        return object;
    }

    @Override
    public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
        ModuleAttachment object = new ModuleAttachment(persistence, prototype);
        return object;
    }

    @Override
    public Class getCommonSuperclass() {
        // Every object this factory builds is a ModuleAttachment, so that class is reported as
        // their common superclass.
        return ModuleAttachment.class;
    }

}
