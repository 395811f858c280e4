// Stand-in for the host's context id value and its factory methods.
package com.cydevia.subterra.base.data.identification;

import java.io.Serializable;
import java.util.Objects;

public final class ContextId implements IContextId, Serializable {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_CLUSTER = "default";

    private final String cluster;
    private final String context;

    private ContextId(String cluster, String context) {
        this.cluster = cluster;
        this.context = context;
    }

    public static IContextId getGlobalContextId() {
        return getGlobalContextId(DEFAULT_CLUSTER);
    }

    public static IContextId getGlobalContextId(String cluster) {
        return new ContextId(cluster, null);
    }

    public static IContextId getContextIdFromClusterAndContext(String cluster, String context) {
        return new ContextId(cluster, context);
    }

    /** Reads what toNormalizedString wrote: "cluster" or "cluster/context". */
    public static IContextId getContextIdFromString(String normalized) {
        int slash = normalized.indexOf('/');
        return slash < 0 ? new ContextId(normalized, null) : new ContextId(normalized.substring(0, slash), normalized.substring(slash + 1));
    }

    @Override
    public String getClusterName() {
        return cluster;
    }

    @Override
    public String getContextName() {
        return context;
    }

    @Override
    public String toNormalizedString() {
        return context == null ? cluster : cluster + "/" + context;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContextId && cluster.equals(((ContextId) o).cluster) && Objects.equals(context, ((ContextId) o).context);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cluster, context);
    }

    @Override
    public String toString() {
        return toNormalizedString();
    }

    /** The id of the context with the name in the default cluster. */
    public static IContextId getContextIdFromContext(String context) {
        return new ContextId(DEFAULT_CLUSTER, context);
    }
}
