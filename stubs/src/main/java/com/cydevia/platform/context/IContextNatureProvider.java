// Stand-in for the host's provider that decides which repository locations are contexts of which nature.
package com.cydevia.platform.context;

import com.cydevia.subterra.base.location.ILocation;

public interface IContextNatureProvider {

    /** The nature of the candidate context; null where it cannot be told yet (something lies below). */
    ContextNature determineContextNature(IContext ctx);

    /** The project id marked at the location, or null; names the project context. */
    String getProjectIdForLocation(ILocation loc);
}
