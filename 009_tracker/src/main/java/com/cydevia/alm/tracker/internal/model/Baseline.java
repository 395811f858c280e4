/*
 * Read-only view of a persisted baseline. Each getter fetches a named stored value through
 * UniqueObject and casts it, so a stored value of another type makes that getter throw
 * ClassCastException.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IBaseline;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class Baseline extends UniqueObject implements IBaseline {

    /**
     * The constructors differ only in what they pass to UniqueObject: a prototype, a URI, or a URI
     * together with a data object.
     */
    public Baseline(IDataService dataSvc, IPrototype prototype) {
        super(dataSvc, prototype);
    }

    public Baseline(IDataService dataSvc, SubterraURI uri) {
        super(dataSvc, uri);
    }

    public Baseline(IDataService dataSvc, SubterraURI uri, IDataObject dao) {
        super(dataSvc, uri, dao);
    }

    public IUser getAuthor() {
        return (IUser) getValue("author");
    }

    public String getBaseRevision() {
        return (String) getValue("baseRevision");
    }

    public String getDescription() {
        return (String) getValue("description");
    }

    public String getName() {
        return (String) getValue("name");
    }

}
