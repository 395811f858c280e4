/*
 * Reports the object enumerations limit, read once from a system property when the class is
 * initialized, with 10000 as the default passed to ObjectHelper.getInt.
 */
package com.cydevia.alm.server.api.utils;

import com.cydevia.alm.shared.api.utils.internal.InternalProperties;
import com.cydevia.core.util.variables.ObjectHelper;

public class InternalPropertiesImpl implements InternalProperties {
    private static final int objectEnumerationsLimit = ObjectHelper.getInt(
            System.getProperty("com.cydevia.enumerations.objectEnumerationsLimit"), 10000);

    @Override
    public int objectEnumerationsLimit() {
        return objectEnumerationsLimit;
    }
}
