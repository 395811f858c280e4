// Stand-in for the host index's Lucene wrapper: the most clauses a boolean query may hold.
package com.cydevia.subterra.index.impl;

public final class LuceneWrapper {

    private LuceneWrapper() {
    }

    /** Lucene's default limit of boolean query clauses. */
    public static int getMaxClauseCount() {
        return Integer.getInteger("com.cydevia.index.maxClauseCount", 1024);
    }
}
