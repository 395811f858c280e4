// Stand-in for the host's external repository that can link to a position in a resource.
package com.cydevia.platform.repository.external;

import com.cydevia.subterra.base.location.IExtendedLocation;

public interface IExternalRtRepository extends IExternalRepositoryProvider.IExternalRepository {

    /** The URL that shows the resource at the position (and branch) of the location. */
    String getViewResourceLocationURL(IExtendedLocation location);
}
