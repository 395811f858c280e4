// Stand-in for the host's id of a context (a cluster and a context name; the global context has none).
package com.cydevia.subterra.base.data.identification;

public interface IContextId {

    String getClusterName();

    /** Null for the global context of a cluster. */
    String getContextName();

    String toNormalizedString();
}
