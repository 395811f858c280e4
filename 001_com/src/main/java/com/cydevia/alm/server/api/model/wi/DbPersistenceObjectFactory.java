package com.cydevia.alm.server.api.model.wi;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IPrototypeService;

import org.jetbrains.annotations.NotNull;

/**
 * Factory for data stored in DB.
 */
public class DbPersistenceObjectFactory {

    /**
     * The service is looked up once when the class is initialized, so the platform must be running
     * before this class is first used.
     */
    @NotNull
    private final static IPrototypeService prototypeService = (IPrototypeService) PlatformContext.getPlatform().lookupService(IPrototypeService.class);

    /**
     * Data object factory method.
     * 
     * @param prototypeId of data object
     * @return data object
     */
    @NotNull
    public static DbDataObject createDataObject(@NotNull String prototypeId) {
        // The object has no id yet; callers set it after construction.
        return new DbDataObject(null, prototypeService.getPrototype(prototypeId));
    }
}
