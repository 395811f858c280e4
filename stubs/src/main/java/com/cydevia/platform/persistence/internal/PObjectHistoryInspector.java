// Stand-in for the host platform's inspector of an object's past ids; the stand-in keeps no history of moves or
// renames, so an object's only historical id is its present one.
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;

public class PObjectHistoryInspector {

    private final IDataService dataService;

    public PObjectHistoryInspector(IDataService dataService) {
        this.dataService = dataService;
    }

    /** The id the object had in the revision (the URI's id: ids do not change in the stand-in). */
    public IObjectId getObjectId(SubterraURI uri, String revision) {
        return dataService.getObjectIdForSubterraURI(uri);
    }

    /** The id is one the object has had. */
    public boolean isHistoricalId(IObjectId objectId, IPObject object) {
        return objectId != null && objectId.equals(object.getObjectId());
    }
}
