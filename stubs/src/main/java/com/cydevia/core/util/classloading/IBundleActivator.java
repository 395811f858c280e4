// Stand-in for the host's activator of plug-in bundles whose classes a class loader then offers.
package com.cydevia.core.util.classloading;

public interface IBundleActivator {

    void activateBundle(String bundleName);
}
