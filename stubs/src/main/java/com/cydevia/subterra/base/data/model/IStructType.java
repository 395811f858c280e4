// Stand-in for the host's type of a structure (a map of named values held in a field of an object).
package com.cydevia.subterra.base.data.model;

import java.util.Collection;

public interface IStructType extends IType {

    String getStructTypeId();

    /** The fields of structures of the type: in the stand-in, those the start registered with DataService.registerKeyType under the structure type's id. */
    default Collection<String> getKeyNames() {
        return ((com.cydevia.platform.persistence.spi.DataService) com.cydevia.platform.core.PlatformContext.getPlatform()
                .lookupService(com.cydevia.platform.persistence.IDataService.class)).getKeyNames(getStructTypeId());
    }

    /** The type of the field, or null where none is registered (see getKeyNames). */
    default IType getKeyType(String key) {
        return ((com.cydevia.platform.persistence.spi.DataService) com.cydevia.platform.core.PlatformContext.getPlatform()
                .lookupService(com.cydevia.platform.persistence.IDataService.class)).getKeyType(getStructTypeId(), key);
    }
}
