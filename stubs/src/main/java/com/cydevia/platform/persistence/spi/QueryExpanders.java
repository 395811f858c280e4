// Stand-in for the host's registry of query expanders (contributed by plug-ins): a query of an index passes through the registered expanders in order before it runs.
package com.cydevia.platform.persistence.spi;

import com.cydevia.subterra.base.SubterraURI;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class QueryExpanders {

    private static final List<IQueryExpander> EXPANDERS = new CopyOnWriteArrayList<>();

    private QueryExpanders() {
    }

    /** Stand-in only: the start registers each expander. */
    public static void register(IQueryExpander expander) {
        EXPANDERS.add(expander);
    }

    /** The query of the index (a prototype name) after every expander rewrote it. */
    public static String expand(String index, String query) {
        for (IQueryExpander expander : EXPANDERS) {
            query = expander.expandQuery(index, query);
        }
        return query;
    }

    /** The results after every expander sorted them for the sort. */
    public static List<SubterraURI> sortResult(String index, List<SubterraURI> uris, String sort) {
        for (IQueryExpander expander : EXPANDERS) {
            uris = expander.sortResult(index, uris, sort);
        }
        return uris;
    }
}
