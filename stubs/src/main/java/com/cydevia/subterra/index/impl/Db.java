// Stand-in for the host's SQL database of the index: queries run on the SQL mirror of the data service's stored objects (SqlMirror), at a revision on the objects as they were then; it keeps no history of its own (isHistoryAvailable answers no).
package com.cydevia.subterra.index.impl;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.spi.DataService;
import com.cydevia.platform.persistence.spi.SqlMirror;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.index.IDb;

import java.net.URISyntaxException;

public class Db implements IDb {

    @Override
    public <T> T executeQuery(String sql, DbWorker<T> worker, Long revision, boolean readOnly) {
        return SqlMirror.query(dataService(), sql, revision == null ? null : revision.toString(), worker::run);
    }

    @Override
    public <T> T executeQuery(String sql, DbWorkerEx<T> worker, Long revision, boolean readOnly) {
        return SqlMirror.query(dataService(), sql, revision == null ? null : revision.toString(), worker::run);
    }

    private static DataService dataService() {
        return (DataService) PlatformContext.getPlatform().lookupService(IDataService.class);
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
        throw new UnsupportedOperationException("The index stand-in builds its tables from the stored objects for each query and has no revision of its own");
    }
}
