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

    /** The custom field definitions of the objects (over the platform data service's custom fields; a work item's type selects its fields). */
    default com.cydevia.subterra.base.data.model.ICustomFieldsProvider getCustomFieldsProvider() {
        final com.cydevia.platform.persistence.ICustomFieldsService fields = com.cydevia.platform.core.PlatformContext.getPlatform()
                .lookupService(com.cydevia.platform.persistence.IDataService.class).getCustomFieldsService();
        return new com.cydevia.subterra.base.data.model.ICustomFieldsProvider() {
            @Override
            public String getControlField(String prototypeName) {
                return "type";
            }

            @Override
            public com.cydevia.subterra.base.data.model.ICustomField getCustomField(String fieldId, String prototypeName,
                    com.cydevia.subterra.base.data.identification.IContextId contextId, Object controlValue) {
                return fields.getCustomField(fieldId, prototypeName, contextId, controlValue);
            }
        };
    }

    /** IDataObjects for the URIs, in order, each from the module that manages it. */
    default java.util.Collection getObjects(java.util.Collection uris) throws PersistenceException {
        java.util.List<Object> result = new java.util.ArrayList<>();
        for (Object uri : uris) {
            IObjectPersistenceModule module = null;
            for (Object m : getPersistenceModules()) {
                if (m instanceof IObjectPersistenceModule && ((IObjectPersistenceModule) m).isManagingObject((com.cydevia.subterra.base.SubterraURI) uri)) {
                    module = (IObjectPersistenceModule) m;
                    break;
                }
            }
            if (module == null) {
                throw new com.cydevia.subterra.persistence.identification.UnknownObjectException("No module manages " + uri);
            }
            result.addAll(module.getObjects(java.util.Collections.singleton(uri)));
        }
        return result;
    }
}
