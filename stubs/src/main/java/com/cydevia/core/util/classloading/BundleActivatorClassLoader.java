// Stand-in for the host's class loader over activated plug-in bundles: this server has no separate bundles (every part is on the class path), so it records the activated names and loads through its parent.
package com.cydevia.core.util.classloading;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BundleActivatorClassLoader extends ClassLoader implements IBundleActivator {

    private final Set<String> activeBundles = new CopyOnWriteArraySet<>();

    public BundleActivatorClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    public void activateBundle(String bundleName) {
        activeBundles.add(bundleName);
    }
}
