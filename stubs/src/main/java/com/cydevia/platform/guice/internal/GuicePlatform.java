// Stand-in for the host platform's Guice injector that holds the modules of all plug-ins.
package com.cydevia.platform.guice.internal;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

public final class GuicePlatform {

    private static volatile Injector injector = Guice.createInjector();

    private GuicePlatform() {
    }

    public static Injector getGlobalInjector() {
        return injector;
    }

    /** Stand-in only: the start installs each part's modules here, where the host would; later modules see the earlier ones. */
    public static synchronized Injector installModules(Module... modules) {
        injector = injector.createChildInjector(modules);
        return injector;
    }
}
