// Stand-in for the host's record of one location changed in a revision.
package com.cydevia.platform.internal.service.repository;

import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.subterra.base.location.ILocation;

public class LocationChangeMetaData implements ILocationChangeMetaData {

    private ILocation toLoc;

    public void setToLoc(ILocation toLoc) {
        this.toLoc = toLoc;
    }

    @Override
    public ILocation getChangeLocationTo() {
        return toLoc;
    }
}
