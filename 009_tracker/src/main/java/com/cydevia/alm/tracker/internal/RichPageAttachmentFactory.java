/*
 * Produces RichPageAttachment objects for a data service. Each of the three create methods builds
 * a new RichPageAttachment from the data service plus one source: a URI, a data object, or a
 * prototype for a new object. getCommonSuperclass reports RichPageAttachment as the class all
 * results share.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.RichPageAttachment;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class RichPageAttachmentFactory implements IPObjectFactory {
    public RichPageAttachmentFactory() {
    }

    public IPObject createObjectForURI(SubterraURI id, IDataService dataService) {
        return new RichPageAttachment(dataService, id);
    }

    public IPObject createObjectForDAO(IDataObject dao, IDataService dataService) {
        return new RichPageAttachment(dataService, dao);
    }

    public IPObject createNewObject(IPrototype prototype, IDataService dataService) {
        return new RichPageAttachment(dataService, prototype);
    }

    public Class getCommonSuperclass() {
        return RichPageAttachment.class;
    }
}
