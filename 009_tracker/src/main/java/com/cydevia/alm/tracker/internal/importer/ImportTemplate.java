/*
 * Wraps one template file in the repository and reads it on demand: getContent opens a read-only
 * connection on every call. The name and label are derived from the location's last path
 * component. The context id is stored as given and may be null, since the constructor checks only
 * the service and the location.
 */
package com.cydevia.alm.tracker.internal.importer;

import com.cydevia.alm.tracker.importer.IImportTemplate;
import com.cydevia.core.util.FileHelper;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;

public class ImportTemplate implements IImportTemplate {

    private final IRepositoryService repositoryService;
    private final ILocation location;
    private final IContextId contextId;
    
    public ImportTemplate(IRepositoryService repositoryService, ILocation location, IContextId contextId) {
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

    public InputStream getContent() {
        IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(location);
        return connection.getContent(location);
    }

    public String getName() {
        // The file name is the template's identity; ImportManager keys and compares templates by
        // this value.
        return location.getLastComponent();
    }

    public String getLabel() {
        // The display label is the name with its extension removed by FileHelper.
        return FileHelper.removeExtension(getName());
    }

    public IContextId getContextId() {
        return contextId;
    }

}
