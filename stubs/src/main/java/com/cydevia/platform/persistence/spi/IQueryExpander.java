// Stand-in for the host's hook that rewrites queries of an index before they run (and may reorder their results).
package com.cydevia.platform.persistence.spi;

import com.cydevia.subterra.base.SubterraURI;

import java.util.List;

public interface IQueryExpander {

    /** The query with the expander's own syntax replaced by plain query syntax. */
    String expandQuery(String index, String query);

    /** The results in the order the sort asks for, where the expander sorts them. */
    List<SubterraURI> sortResult(String index, List<SubterraURI> uris, String sort);
}
