/*
 * Persistence factory that builds TestRunWorkflowSignature objects from a URI, from stored data or
 * from a prototype, each time passing in the repository service it was given. setRepositoryService
 * must be called before any create method, because every WorkflowSignature constructor looks up
 * the default repository from that service.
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

public class TestRunWorkflowSignatureFactory implements IPObjectFactory {

    /**
     * Injected through the setter, not a constructor, and shared by every signature this factory
     * creates.
     */
    private IRepositoryService repoService;

    public void setRepositoryService(@NotNull IRepositoryService repoService) {
        this.repoService = repoService;
    }

    @Override
    public Class<?> getCommonSuperclass() {
        // Tells the persistence layer the class that all objects from this factory share.
        return TestRunWorkflowSignature.class;
    }

    @Override
    public IPObject createObjectForURI(SubterraURI uri, IDataService dataService) {
        return new TestRunWorkflowSignature(dataService, repoService, uri);
    }

    @Override
    public IPObject createObjectForDAO(IDataObject dao, IDataService dataService) {
        return new TestRunWorkflowSignature(dataService, repoService, dao);
    }

    @Override
    public IPObject createNewObject(IPrototype prototype, IDataService dataService) {
        return new TestRunWorkflowSignature(dataService, repoService, prototype);
    }

}
