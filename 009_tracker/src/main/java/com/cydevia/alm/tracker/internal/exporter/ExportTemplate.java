/*
 * Exposes a template file stored in the repository at a given location. The content is read
 * through a read-only connection, the name is the location's last path component, and the label is
 * that name with its extension removed. The constructor rejects a null repository service or
 * location, but the context id may be null. No export fields are declared for any context.
 */
package com.cydevia.alm.tracker.internal.exporter;

import com.cydevia.alm.tracker.exporter.IExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExportTemplate;
import com.cydevia.core.util.FileHelper;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class ExportTemplate implements IExportTemplate {
    
    protected final IRepositoryService repositoryService;
    protected final ILocation location;
    protected final IContextId contextId;

    public ExportTemplate(IRepositoryService repositoryService, ILocation location, IContextId contextId) {
        if (repositoryService == null) {
            throw new IllegalArgumentException("repositoryService is null");
        }
        if (location == null) {
            throw new IllegalArgumentException("location is null");
        }
        this.repositoryService = repositoryService;
        this.location = location;
        this.contextId = contextId;
    }
    
    @Override
    public InputStream getContent() {
        // Looks up a connection on every call and returns the content stream, which the caller
        // reads.
        IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(location);
        return connection.getContent(location);
    }

    @Override
    public String getName() {
        return location.getLastComponent();
    }
    
    @Override
    public String getLabel() {
        return FileHelper.removeExtension(getName());
    }
    
    @Override
    public ILocation getLocation() {
        return location;
    }  
    
    @Override
    public IContextId getContextId() {
        return contextId;
    }     
    
    /**
     * The argument is ignored. The result is always the immutable empty list.
     */
    @Override
    public List<IExportConfiguration.IExportField> getExportFields(IContextId contextId) {
        return Collections.emptyList();
    }
    
}
