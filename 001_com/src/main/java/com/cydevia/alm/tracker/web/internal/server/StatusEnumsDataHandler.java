/*
 * Acts as a repository data handler that reads one location's content as a UTF-8 string and writes
 * content back from an InputStream. Reads return null when the location does not exist.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.core.util.StreamUtils;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.RepositoryConfigurationException;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class StatusEnumsDataHandler implements IDataHandler {

    public Object readLocation(ILocation location, IDataHandlerContext context) {
        return parseLocation(location, context.getRepositoryService());
    }

    public Object readLocations(List locations, IDataHandlerContext context) {
        // Exactly one location is accepted; an empty, null or multi-element list throws
        // IllegalArgumentException.
        if (locations != null && locations.size() == 1) {
            ILocation loc = (ILocation) locations.get(0);

            try {
                return this.parseLocation(loc, context.getRepositoryService());
            } catch (Exception e) {
                // Any failure while reading is wrapped together with the location that caused it.
                throw new RepositoryConfigurationException(loc, e);
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    public void writeLocation(ILocation location, Object data, IDataHandlerContext context) {
        // Unlike the read side, which produces a String, writing expects the data to be an
        // InputStream.
        context.getRepositoryService().getConnection(location).setContent(location, (InputStream) data);
    }

    private Object parseLocation(ILocation location, IRepositoryService repositoryService) {
        IRepositoryReadOnlyConnection conn = repositoryService.getReadOnlyConnection(location);
        if (conn.exists(location)) {
            try {
                // The whole stream is read and closed before decoding as UTF-8; an I/O error
                // becomes a RepositoryConfigurationException for this location.
                return new String(StreamUtils.suckStreamThenClose(conn.getContent(location)), "UTF-8");
            } catch (IOException e) {
                throw new RepositoryConfigurationException(location, e);
            }
        } else {
            return null;
        }
    }
}
