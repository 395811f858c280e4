// Stand-in for the host's persistence engine as its modules see it.
package com.cydevia.subterra.persistence;

import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;

public interface IPersistenceEngine {

    IDataPrototypeProvider getDataPrototypeProvider();

    IObjectResolver getObjectResolver();

    /** The contexts as persistence modules see them (over the platform's IContextService). */
    default com.cydevia.subterra.persistence.context.IContextManager getContextManager() {
        return new com.cydevia.subterra.persistence.internal.ContextManager(com.cydevia.platform.core.PlatformContext.getPlatform()
                .lookupService(com.cydevia.platform.context.IContextService.class));
    }

    /** The versioned file storage (over the platform's IRepositoryService). */
    default com.cydevia.subterra.persistence.file.IFileStorage getFileStorage() {
        return new com.cydevia.subterra.persistence.internal.RepositoryFileStorage(com.cydevia.platform.core.PlatformContext.getPlatform()
                .lookupService(com.cydevia.platform.service.repository.IRepositoryService.class));
    }

    /** The module that manages the location, or null. */
    IPersistenceModule getPersistenceModuleForLocation(com.cydevia.subterra.base.location.ILocation location);

    /** All modules of the engine. */
    java.util.Collection getPersistenceModules();

    /** The text form of primitive field values. */
    default com.cydevia.subterra.persistence.serialization.IPrimitiveValueSerializer getPrimitiveValueSerializer() {
        return new com.cydevia.subterra.persistence.serialization.PrimitiveValueSerializer();
    }
}
