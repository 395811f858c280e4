/*
 * Reads and writes workflow configuration through the repository service. readLocations takes at
 * most one location, parses its content into a WorkflowConfig and wraps any failure in
 * RepositoryConfigurationException naming that location. readLocation and writeLocation pass the
 * raw content stream through without parsing.
 */
package com.cydevia.alm.tracker.internal.workflow;

import com.cydevia.alm.tracker.internal.workflow.config.WorkflowConfig;
import com.cydevia.alm.tracker.workflow.config.IWorkflowConfig;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.RepositoryConfigurationException;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class WorkflowConfigDataHandler implements IDataHandler {

    @Override
    public Object readLocations(List locations, IDataHandlerContext context) {
        // An empty list yields null rather than a default configuration. More than one location is
        // rejected as a configuration error.
        if (locations.isEmpty()) {
            return null;
        }
        if (locations.size() > 1) {
            throw new IllegalArgumentException("Only one location can be passed as param. Check config.");
        }
        ILocation location = (ILocation) locations.get(0);
        try {
            return parseWorkflowConfig(location, context.getRepositoryService());
        } catch (Exception e) {
            throw new RepositoryConfigurationException(location, e);
        }
    }

    private IWorkflowConfig parseWorkflowConfig(ILocation location, IRepositoryService repositoryService) throws Exception {
        IRepositoryReadOnlyConnection conn = repositoryService.getReadOnlyConnection(location);
        InputStream stream = conn.getContent(location);
        // The stream is closed in finally, whether or not parsing succeeds. A failure to close is
        // ignored, so it cannot replace the parse result or the original exception.
        try {
            return new WorkflowConfig(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // continue
            }
        }
    }

    @Override
    public Object readLocation(ILocation location, IDataHandlerContext context) {
        // The open content stream is returned unparsed; this method does not close it.
        IRepositoryReadOnlyConnection conn = context.getRepositoryService().getReadOnlyConnection(location);
        return conn.getContent(location);
    }

    @Override
    public void writeLocation(ILocation location, Object data, IDataHandlerContext context) {
        // data must be an InputStream; any other type fails here with ClassCastException.
        InputStream in = (InputStream) data;
        context.getRepositoryService().getConnection(location).setContent(location, in);
    }

}
