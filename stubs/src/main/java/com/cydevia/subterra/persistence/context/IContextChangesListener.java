// Stand-in for the host persistence's listener on contexts created, removed and moved.
package com.cydevia.subterra.persistence.context;

import com.cydevia.subterra.base.data.identification.IContextId;

public interface IContextChangesListener {

    void contextCreated(IContextId id);

    void contextRemoved(IContextId id);

    void contextMoved(IContext oldContext, IContext newContext);
}
