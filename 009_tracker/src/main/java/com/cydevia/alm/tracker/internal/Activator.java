package com.cydevia.alm.tracker.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The tracker plug-in's activator: the host starts it when the plug-in is loaded. Files shipped with
 * the plug-in (configuration templates) are found through its id.
 */
public class Activator implements BundleActivator {

    private static final String PLUGIN_ID = "com.cydevia.alm.tracker";

    private static Activator plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        // The instance the host started becomes what getDefault returns.
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared on stop, so getDefault answers null once the plug-in is stopped.
        plugin = null;
    }

    /**
     * @return the started activator, or null when the plug-in is not started.
     */
    public static Activator getDefault() {
        return plugin;
    }

    public static String getPluginId() {
        // Constant, so it is available even while the plug-in is not started.
        return PLUGIN_ID;
    }
}
