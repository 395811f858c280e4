// Stand-in for the host's plug-in bundle helper: a bundle's files lie in <alm.data>/bundles/<bundle id>.
package com.cydevia.core.util.eclipse;

import java.io.File;

public final class BundleHelper {

    private BundleHelper() {
    }

    public static String getPath(String bundleId, String path) {
        return new File(new File(new File(System.getProperty("alm.data", "data"), "bundles"), bundleId), path).getPath();
    }
}
