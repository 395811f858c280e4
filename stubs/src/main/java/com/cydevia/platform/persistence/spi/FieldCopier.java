// Stand-in for the host's base of field copiers: the source object, the destination, and the hooks subclasses fill.
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.internal.model.IFieldCopier;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.Set;

public abstract class FieldCopier<T extends IPObject> implements IFieldCopier<T> {

    protected final T source;
    protected T dest;

    protected FieldCopier(T source) {
        this.source = source;
    }

    /** Subclasses add the keys that the plain copy leaves out. */
    protected void modifyExcludeKeysForCopy(Set<String> excludeKeys) {
    }

    /** Subclasses copy what needs more than the plain copy for the keys. */
    protected void customCopy(Set<String> keys) {
    }
}
