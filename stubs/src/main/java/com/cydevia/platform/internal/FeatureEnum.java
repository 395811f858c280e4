// Stand-in for the host's licensed features. No licence is held here, so no feature is ever available (see LicenseSecurityManager).
package com.cydevia.platform.internal;

import java.util.Collections;
import java.util.Map;

public enum FeatureEnum {

    Webservices;

    /** Web service client ids with the feature each needs; no client ids are known without a licence. */
    public static final Map<String, FeatureEnum> wsClientMatrix = Collections.emptyMap();
}
