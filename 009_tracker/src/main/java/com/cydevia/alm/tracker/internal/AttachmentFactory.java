/*
 * Object factory that produces Attachment instances for the persistence layer in three ways: from
 * a URI alone, from a loaded data object, or as a new object from a prototype.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.Attachment;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class AttachmentFactory implements IPObjectFactory {

    @Override
    public IPObject createObjectForURI(SubterraURI uri, IDataService persistence) {
        Attachment object = new Attachment(persistence, uri);
        return object;
    }

    @Override
    public IPObject createObjectForDAO(IDataObject dao, IDataService persistence) {
        // Uses the data object's own id, so the attachment wraps data that is already loaded.
        Attachment object = new Attachment(persistence, dao.getId(), dao);
        return object;
    }

    @Override
    public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
        // New, not yet stored attachment built from the prototype.
        Attachment object = new Attachment(persistence, prototype);
        return object;
    }

    @Override
    public Class getCommonSuperclass() {
        return Attachment.class;
    }

}
