// Stand-in for the host's SQL database of the index; impl.Db runs its queries on the SQL mirror of the stored objects.
package com.cydevia.subterra.index;

import com.cydevia.subterra.base.SubterraURI;

import java.sql.ResultSet;

public interface IDb {

    /** Reads the rows of a query result. */
    interface DbWorker<T> {

        T run(ResultSet resultSet) throws Exception;
    }

    /** Runs the query at the revision of the objects' history (null: the current state) and hands its rows to the worker. */
    <T> T executeQuery(String sql, DbWorker<T> worker, Long revision, boolean readOnly);

    /** The URI of the object a key column holds. */
    SubterraURI valueToUri(Object value);

    /** Whether the database holds the objects' history (for searches in baselines). */
    boolean isHistoryAvailable();

    /** Reads the rows of a query result that runs at a revision of the history. */
    interface DbWorkerEx<T> {
        T run(ResultSet resultSet) throws Exception;
    }

    /** Runs the query at the revision of the objects' history (null: the current state) and hands its rows to the worker. */
    <T> T executeQuery(String sql, DbWorkerEx<T> worker, Long revision, boolean readOnly);

    /** Whether the keys of the objects' rows are their URIs as text (else numbers). */
    boolean useStringPKs();

    /** The key column value of the object's URI; create: a new key where the URI has none yet. */
    Object uriToValue(SubterraURI uri, boolean create);

    /** The last revision the database holds. */
    long getHeadRevision();

    /** The key column value of the object's URI, where it has one (none is made). */
    default Object uriToValue(SubterraURI uri) {
        return uriToValue(uri, false);
    }
}
