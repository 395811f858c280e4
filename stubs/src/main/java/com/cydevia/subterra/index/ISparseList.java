// Stand-in for the host's page of search results: a list of the results of the page.
package com.cydevia.subterra.index;

import java.util.List;

public interface ISparseList<T> extends List<T> {

    /** The results of the page. */
    List<T> getDataList();
}
