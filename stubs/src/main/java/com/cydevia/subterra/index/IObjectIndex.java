// Stand-in for the host's index of objects: searches objects of a prototype (the index name) by a query.
package com.cydevia.subterra.index;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.List;

public interface IObjectIndex {

    /** The URIs of the objects of the index matching the query, in the order of the sort (null: any order). */
    ISparseList<SubterraURI> searchIndex(String indexName, String query, String sort) throws IndexException, QueryIndexException;

    /** Puts the objects into an index the caller keeps (replacing the objects of the same ids). */
    void internalRefreshIndex(String indexName, List<IDataObject> objects, boolean historical) throws IndexException;
}
