// Stand-in for the host persistence's context (a repository location with an id), as its persistence modules see it.
package com.cydevia.subterra.persistence.context;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

public interface IContext {

    IContextId getId();

    ILocation getLocation();

    /** The URI of the object that stands for the context (its project or project group). */
    SubterraURI getSubterraURI();
}
