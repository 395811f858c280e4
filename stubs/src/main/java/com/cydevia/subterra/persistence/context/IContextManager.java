// Stand-in for the host persistence's context manager: the tree of contexts as persistence modules see it.
package com.cydevia.subterra.persistence.context;

import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collection;

public interface IContextManager {

    /** Throws IllegalArgumentException for an unknown id. */
    IContext getContext(IContextId id);

    /** The ids of all contexts, the root first. */
    Collection getContextIds();

    /** Null for the root. */
    IContextId getParentContextId(IContextId id);

    /** The ids of the direct subcontexts. */
    Collection getSubContextIds(IContextId id);

    void addContextChangesListener(IContextChangesListener listener);
}
