/*
 * Presents a tracker parameters library as a shared ParametersLibrary that is also an iterable of
 * parameter definitions. Adds and removes go straight to the wrapped library, and both add and
 * iteration turn tracker definitions into proxies through wrapImpl, so they yield the same proxy
 * type.
 */
package com.cydevia.alm.server.api.model.tr.parameter;

import com.cydevia.alm.shared.api.model.parameter.ParameterDefinition;
import com.cydevia.alm.shared.api.model.parameter.ParametersLibrary;
import com.cydevia.alm.shared.api.utils.collections.DelegatingIterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.IParametersLibrary;
import com.cydevia.alm.tracker.model.parameters.IParameterDefinition;

import org.jetbrains.annotations.NotNull;

public class ProxyTestParametersLibrary extends DelegatingIterableWithSize<ParameterDefinition> implements ParametersLibrary {

    @NotNull
    private final IParametersLibrary oldApi;

    public ProxyTestParametersLibrary(@NotNull IParametersLibrary oldApi) {
        this.oldApi = oldApi;
    }

    @NotNull
    @Override
    public ParameterDefinition add(@NotNull String name) {
        return wrapImpl(this.oldApi.add(name));
    }

    @Override
    public boolean remove(@NotNull String name) {
        return this.oldApi.remove(name);
    }

    @NotNull
    @Override
    protected IterableWithSize<ParameterDefinition> getIterable() {
        // Each element is wrapped only when it is read, always through wrapImpl.
        return new LazyWrappingIterable<IParameterDefinition, ParameterDefinition>(new StrictListImpl<IParameterDefinition>(this.oldApi)) {

            @Override
            @NotNull
            protected ParameterDefinition wrap(@NotNull IParameterDefinition element) {
                return wrapImpl(element);
            }
        };
    }

    /**
     * The single place where tracker definitions become proxies; overriding it changes what both
     * add and iteration return.
     */
    @NotNull
    protected ParameterDefinition wrapImpl(@NotNull IParameterDefinition element) {
        return new ProxyParameterDefinition(element);
    }
}
