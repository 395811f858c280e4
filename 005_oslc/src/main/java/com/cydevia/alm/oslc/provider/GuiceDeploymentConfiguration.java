/*
 * Wink deployment configuration that creates resources and handlers through the platform's global
 * Guice injector. The constructor installs a new lifecycle manager registry that holds a
 * Guice-backed factory, and createHandler asks the injector first. If the injector throws, handler
 * creation falls back to Wink's own construction.
 */
package com.cydevia.alm.oslc.provider;

import com.google.inject.Injector;
import com.cydevia.platform.guice.internal.GuicePlatform;

import org.apache.wink.common.internal.lifecycle.LifecycleManagersRegistry;
import org.apache.wink.guice.server.internal.lifecycle.GuiceInjectorLifeCycleManager;
import org.apache.wink.server.handlers.Handler;
import org.apache.wink.server.internal.DeploymentConfiguration;
import org.jetbrains.annotations.NotNull;

public class GuiceDeploymentConfiguration extends DeploymentConfiguration {

    @NotNull private final Injector injector;

    public GuiceDeploymentConfiguration() {
        injector = GuicePlatform.getGlobalInjector();
        LifecycleManagersRegistry lifecycleManagersRegistry = new LifecycleManagersRegistry();
        setOfFactoryRegistry(lifecycleManagersRegistry);
        lifecycleManagersRegistry.addFactoryFactory(new GuiceInjectorLifeCycleManager(injector));
    }

    @Override
    protected <T extends Handler> T createHandler(Class<T> handlerClass) {
        try {
            return injector.getInstance(handlerClass);
        } catch (Throwable t) {
            // Any Throwable from Guice, errors included, leads to the default construction, so a
            // handler that Guice cannot build is still created.
            return super.createHandler(handlerClass);
        }
    }
}
