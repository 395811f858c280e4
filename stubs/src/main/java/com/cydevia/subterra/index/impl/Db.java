// Stand-in for the host's SQL database of the index: the stand-in keeps objects in files and has no SQL tables, so it holds no history and answers no SQL (as the data service refuses SQL queries).
package com.cydevia.subterra.index.impl;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.index.IDb;

import java.net.URISyntaxException;

public class Db implements IDb {

    @Override
    public <T> T executeQuery(String sql, DbWorker<T> worker, Long revision, boolean readOnly) {
        throw new UnsupportedOperationException("SQL queries are not answered by the index stand-in: " + sql);
    }

    @Override
    public <T> T executeQuery(String sql, DbWorkerEx<T> worker, Long revision, boolean readOnly) {
        throw new UnsupportedOperationException("SQL queries are not answered by the index stand-in: " + sql);
    }

    /** The keys are the URIs as text. */
    @Override
    public SubterraURI valueToUri(Object value) {
        try {
            return value == null ? null : SubterraURI.getSubterraURI(value.toString());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Not the key of an object: " + value, e);
        }
    }

    @Override
    public Object uriToValue(SubterraURI uri, boolean create) {
        return uri == null ? null : uri.toString();
    }

    @Override
    public boolean isHistoryAvailable() {
        return false;
    }

    @Override
    public boolean useStringPKs() {
        return true;
    }

    @Override
    public long getHeadRevision() {
        throw new UnsupportedOperationException("The index stand-in holds no SQL tables, so no revision of them");
    }
}
