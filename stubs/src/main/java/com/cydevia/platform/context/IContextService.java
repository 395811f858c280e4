// Stand-in for the host's context service: the tree of contexts over the repository.
package com.cydevia.platform.context;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.List;

public interface IContextService {

    IContextId getRootContextId();

    IContext getContextforId(IContextId id);

    /** With owning=false only a context rooted exactly at the location (else null); with true the nearest one holding it. */
    IContext getLocationContext(ILocation location, boolean owning);

    List<IContextId> getDirectSubcontextIds(IContextId id);

    List<IContextId> getAllSubcontextIds(IContextId id);

    IContextId getParentContextId(IContextId id);

    /** Asks the nature providers again whether the location is a context. */
    void reconsiderLocation(ILocation location);

    void addContextListener(IContextListener listener);

    boolean contextExists(IContextId id);
}
