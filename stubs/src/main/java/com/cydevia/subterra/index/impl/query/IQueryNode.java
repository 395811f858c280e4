// Stand-in for the host index's node of a parsed query (the query tree as the query parser built it).
package com.cydevia.subterra.index.impl.query;

public interface IQueryNode {

    /** Whether the query part carries a boost; the stand-in's parser reads no boosts. */
    boolean hasBoost();
}
