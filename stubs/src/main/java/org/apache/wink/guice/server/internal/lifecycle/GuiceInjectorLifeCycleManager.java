// Stand-in for Wink's Guice extension (not served): resources and providers are created by the Guice injector.
package org.apache.wink.guice.server.internal.lifecycle;

import com.google.inject.Inject;
import com.google.inject.Injector;

import java.lang.reflect.Constructor;

import org.apache.wink.common.RuntimeContext;
import org.apache.wink.common.internal.lifecycle.LifecycleManager;
import org.apache.wink.common.internal.lifecycle.LifecycleManagersRegistry;
import org.apache.wink.common.internal.lifecycle.ObjectFactory;

public class GuiceInjectorLifeCycleManager<T> implements LifecycleManager<T> {

    private final Injector injector;

    public GuiceInjectorLifeCycleManager(Injector injector) {
        this.injector = injector;
    }

    /** Instances given by the application are used as they are, after Guice injected their members. */
    @Override
    public ObjectFactory<T> createObjectFactory(final T object) {
        injector.injectMembers(object);
        @SuppressWarnings("unchecked")
        final Class<T> cls = (Class<T>) object.getClass();
        return new ObjectFactory<T>() {
            @Override
            public T getInstance(RuntimeContext context) {
                return object;
            }

            @Override
            public Class<T> getInstanceClass() {
                return cls;
            }

            @Override
            public void releaseInstance(T instance, RuntimeContext context) {
            }

            @Override
            public void releaseAll(RuntimeContext context) {
            }
        };
    }

    /**
     * Classes are instantiated by the injector for each request (Guice scopes decide about sharing);
     * a class without an injectable constructor (e.g. one taking @Context parameters) is created by
     * Wink's own factory and then gets its members injected by Guice.
     */
    @Override
    public ObjectFactory<T> createObjectFactory(final Class<T> cls) {
        final ObjectFactory<T> winkFactory = hasInjectConstructor(cls) ? null : new LifecycleManagersRegistry().getObjectFactory(cls);
        return new ObjectFactory<T>() {
            @Override
            public T getInstance(RuntimeContext context) {
                if (winkFactory == null) {
                    return injector.getInstance(cls);
                }
                T instance = winkFactory.getInstance(context);
                injector.injectMembers(instance);
                return instance;
            }

            @Override
            public Class<T> getInstanceClass() {
                return cls;
            }

            @Override
            public void releaseInstance(T instance, RuntimeContext context) {
            }

            @Override
            public void releaseAll(RuntimeContext context) {
            }
        };
    }

    private static boolean hasInjectConstructor(Class<?> cls) {
        for (Constructor<?> constructor : cls.getDeclaredConstructors()) {
            if (constructor.isAnnotationPresent(Inject.class) || constructor.isAnnotationPresent(javax.inject.Inject.class)) {
                return true;
            }
        }
        return false;
    }
}
