/*
 * Object factory that produces Baseline instances for the persistence layer in three ways: from a
 * URI alone, from a loaded data object, or as a new object from a prototype.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.Baseline;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class BaselineFactory implements IPObjectFactory {

    @Override
    public IPObject createObjectForURI(SubterraURI uri, IDataService persistence) {
        Baseline object = new Baseline(persistence, uri);
        return object;
    }

    @Override
    public IPObject createObjectForDAO(IDataObject dao, IDataService persistence) {
        // Uses the data object's own id, so the baseline wraps data that is already loaded.
        Baseline object = new Baseline(persistence, dao.getId(), dao);
        return object;
    }

    @Override
    public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
        // New, not yet stored baseline built from the prototype.
        Baseline object = new Baseline(persistence, prototype);
        return object;
    }

    @Override
    public Class getCommonSuperclass() {
        return Baseline.class;
    }

}
