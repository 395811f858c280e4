// Stand-in for the host's data handler of a configuration that also checks data before it is written.
package com.cydevia.platform.repository.config;

import com.cydevia.subterra.base.location.ILocation;

public interface IValidatingDataHandler extends IDataHandler {

    /** The reason the data can't be written to the location, or null where it is valid. */
    String validate(ILocation location, Object data, IDataHandlerContext context);
}
