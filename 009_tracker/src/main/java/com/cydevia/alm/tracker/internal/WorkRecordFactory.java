/*
 * Persistence factory that creates WorkRecord objects from three starting points: a URI, an
 * existing data object, or a prototype for a new record. getCommonSuperclass reports WorkRecord as
 * the type these objects share.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.WorkRecord;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class WorkRecordFactory implements IPObjectFactory {
    @Override
    public IPObject createObjectForURI(SubterraURI uri, IDataService persistence) {
        WorkRecord object = new WorkRecord(persistence, uri);
        return object;
    }

    @Override
    public IPObject createObjectForDAO(IDataObject dao, IDataService persistence) {
        // Passes the data object's id together with the object itself, so the record starts from
        // that loaded data.
        WorkRecord object = new WorkRecord(persistence, dao.getId(), dao);
        return object;
    }

    @Override
    public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
        WorkRecord object = new WorkRecord(persistence, prototype);
        return object;
    }

    @SuppressWarnings("rawtypes")
    public Class getCommonSuperclass() {
        return WorkRecord.class;
    }
}
