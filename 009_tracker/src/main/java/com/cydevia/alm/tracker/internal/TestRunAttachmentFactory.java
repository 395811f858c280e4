/*
 * Creates TestRunAttachment objects for the persistence layer in each of three ways: from a URI,
 * from a stored data object, or as a new object from a prototype. Each path passes the supplied
 * IDataService into the constructor, and getCommonSuperclass reports TestRunAttachment as the type
 * that all three produce.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.TestRunAttachment;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class TestRunAttachmentFactory implements IPObjectFactory {
    public TestRunAttachmentFactory() {
    }

    @Override
    public IPObject createObjectForURI(SubterraURI uri, IDataService persistence) {
        // The persistence service goes first here, unlike TestRunFactory, which passes its tracker
        // service last.
        return new TestRunAttachment(persistence, uri);
    }

    @Override
    public IPObject createObjectForDAO(IDataObject dao, IDataService persistence) {
        return new TestRunAttachment(persistence, dao);
    }

    @Override
    public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
        return new TestRunAttachment(persistence, prototype);
    }

    @Override
    public Class getCommonSuperclass() {
        return TestRunAttachment.class;
    }
}
