// Stand-in for the host's prototype registry: prototypes come from the data service, structure types from the type factory.
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.TypeFactory;

public class PrototypeService implements IPrototypeService {

    private final IDataService dataService;

    public PrototypeService(IDataService dataService) {
        this.dataService = dataService;
    }

    @Override
    public IPrototype getPrototype(String prototypeName) {
        return dataService.getPrototype(prototypeName);
    }

    @Override
    public IStructType getStructPrototype(String structId) {
        return TypeFactory.getInstance().getStructType(structId);
    }

    /** The data service keeps the data prototypes. */
    @Override
    public com.cydevia.subterra.base.data.model.IDataPrototype getDataPrototype(String prototypeName) {
        return ((com.cydevia.subterra.base.data.model.IDataPrototypeProvider) dataService).getDataPrototype(prototypeName);
    }
}
