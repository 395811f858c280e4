// Stand-in for the host platform's handler that turns configuration files into data and back.
package com.cydevia.platform.repository.config;

import com.cydevia.subterra.base.location.ILocation;

import java.util.List;

public interface IDataHandler {

    /** The data of the existing files among the locations, outermost first, merged; null where none exists. */
    Object readLocations(List<ILocation> locations, IDataHandlerContext context) throws Exception;

    void writeLocation(ILocation location, Object data, IDataHandlerContext context);

    /** The data of the one location. */
    default Object readLocation(ILocation location, IDataHandlerContext context) throws Exception {
        return readLocations(java.util.Collections.singletonList(location), context);
    }
}
