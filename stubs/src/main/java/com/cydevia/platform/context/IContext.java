// Stand-in for the host's context: a repository location with a nature and an id.
package com.cydevia.platform.context;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

public interface IContext {

    IContextId getId();

    String getName();

    ILocation getLocation();

    ContextNature getNature();
}
