// Stand-in for the host's index query: the query classes of the index stand-in (impl.query) implement it.
package com.cydevia.subterra.index;

public interface IIndexQuery {

    /** The node of the query in the query tree. */
    default com.cydevia.subterra.index.impl.query.IQueryNode getQueryNode() {
        return com.cydevia.subterra.index.impl.query.QueryNodes.nodeOf(this);
    }

    /** Whether the query matches all documents ("*:*"). */
    default boolean isMatchAllDocsQuery() {
        return this instanceof com.cydevia.subterra.index.impl.query.IndexQuery.All;
    }

    /** The query's text, the field left out where it is the default field. */
    default String toString(String defaultField) {
        return com.cydevia.subterra.index.impl.query.QueryNodes.toString(this, defaultField);
    }

    /** Simplifies the query in place; the stand-in's queries cannot change once made, so nothing changes. */
    default void simplify() {
    }
}
