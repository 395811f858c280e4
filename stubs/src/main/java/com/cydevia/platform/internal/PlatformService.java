// Stand-in for the host's platform information service: the product name is the setting alm.productName (default "Cydevia"), its version alm.productVersion (default "1.0").
package com.cydevia.platform.internal;

import com.cydevia.platform.IPlatformService;

public class PlatformService implements IPlatformService {

    @Override
    public String getCydeviaProductName() {
        return System.getProperty("alm.productName", "Cydevia");
    }

    @Override
    public String getCydeviaVersion() {
        return System.getProperty("alm.productVersion", "1.0");
    }
}
