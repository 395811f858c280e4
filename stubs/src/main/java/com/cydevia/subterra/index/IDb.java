// Stand-in for the host's SQL database of the index; no implementation of it is registered with the stand-in.
package com.cydevia.subterra.index;

import com.cydevia.subterra.base.SubterraURI;

import java.sql.ResultSet;

public interface IDb {

    /** Reads the rows of a query result. */
    interface DbWorker<T> {

        T run(ResultSet resultSet) throws Exception;
    }

    /** Runs the query with the parameters and hands its rows to the worker. */
    <T> T executeQuery(String sql, DbWorker<T> worker, Object[] parameters, boolean readOnly);

    /** The URI of the object a key column holds. */
    SubterraURI valueToUri(Object value);

    /** Whether the database holds the objects' history (for searches in baselines). */
    boolean isHistoryAvailable();
}
