// Stand-in for the host's copier of the fields of one persistent object to another.
package com.cydevia.platform.persistence.internal.model;

import com.cydevia.platform.persistence.model.IPObject;

public interface IFieldCopier<T extends IPObject> {
}
