// Stand-in for the host's listener on contexts created, removed and moved.
package com.cydevia.platform.context;

import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.List;

public interface IContextListener {

    void contextCreated(IContextId id);

    void contextRemoved(IContextId id);

    /** Pairs of IContext[] {old, new}, parents first. */
    void contextsMoved(List contextPairs);
}
