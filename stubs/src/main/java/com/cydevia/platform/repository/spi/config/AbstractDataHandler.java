// Stand-in for the host platform's base data handler: reads each existing file, merges them in order, writes data back through processConfig.
package com.cydevia.platform.repository.spi.config;

import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;
import java.util.List;
import java.util.Collections;

public abstract class AbstractDataHandler implements IDataHandler {

    protected abstract Object processData(InputStream content, ILocation location) throws Exception;

    protected abstract Object mergeData(Object previousResult, Object singleConf) throws Exception;

    protected abstract InputStream processConfig(Object data) throws Exception;

    @Override
    public Object readLocations(List<ILocation> locations, IDataHandlerContext context) throws Exception {
        Object result = null;
        for (ILocation loc : locations) {
            IRepositoryReadOnlyConnection conn = context.getRepositoryService().getReadOnlyConnection(loc);
            if (!conn.exists(loc)) {
                continue;
            }
            Object single;
            try (InputStream in = conn.getContent(loc)) {
                single = processData(in, loc);
            }
            result = result == null ? single : mergeData(result, single);
        }
        return result;
    }

    @Override
    public void writeLocation(ILocation location, Object data, IDataHandlerContext context) {
        try {
            context.getRepositoryService().getConnection(location).setContent(location, processConfig(data));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException("Cannot write configuration " + location, e);
        }
    }

    /** The data of the one location; failures are thrown as RepositoryException. */
    @Override
    public Object readLocation(ILocation location, IDataHandlerContext context) {
        try {
            return readLocations(Collections.singletonList(location), context);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException("Cannot read configuration " + location, e);
        }
    }

    /** Whether the file is a user's own configuration: below /.cydevia/users/ of the repository. */
    protected boolean isUserConfiguration(ILocation location) {
        java.util.List<String> c = location.getComponents();
        return c.size() > 2 && ".cydevia".equals(c.get(0)) && "users".equals(c.get(1));
    }

    /** Whether the file is a global configuration: below /.cydevia/ of the repository (and not a user's). */
    protected boolean isGlobalConfiguration(ILocation location) {
        java.util.List<String> c = location.getComponents();
        return c.size() > 1 && ".cydevia".equals(c.get(0)) && !isUserConfiguration(location);
    }
}
