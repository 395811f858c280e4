/*
 * Factory that creates DocumentWorkflowSignature objects from a URI, an existing data object or a
 * prototype. Each one receives the repository service injected through setRepositoryService, which
 * must be called before any create method or the objects get a null service.
 */
package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import org.jetbrains.annotations.NotNull;

public class DocumentWorkflowSignatureFactory implements IPObjectFactory {

    private IRepositoryService repoService;

    public void setRepositoryService(@NotNull IRepositoryService repoService) {
        this.repoService = repoService;
    }

    @Override
    public Class getCommonSuperclass() {
        // Reports DocumentWorkflowSignature as the class of every object this factory creates.
        return DocumentWorkflowSignature.class;
    }

    @Override
    public IPObject createObjectForURI(SubterraURI uri, IDataService dataService) {
        return new DocumentWorkflowSignature(dataService, repoService, uri);
    }

    @Override
    public IPObject createObjectForDAO(IDataObject dao, IDataService dataService) {
        return new DocumentWorkflowSignature(dataService, repoService, dao);
    }

    @Override
    public IPObject createNewObject(IPrototype prototype, IDataService dataService) {
        return new DocumentWorkflowSignature(dataService, repoService, prototype);
    }
}
