package com.cydevia.alm.tracker.model.parameters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface representing a key-value operational parameter.
 * Each parameter consists of a name and a value of a type <code>&lt;T&gt;</code>.
 * @see com.cydevia.alm.tracker.model.parameters.IParametersManager
 */
public interface IParameter<T> {

    /**
     * @return the parameter name.
     */
    @NotNull
    String getName();

    /**
     * @return the raw value of the parameter or <code>null</code> if not set.
     */
    @Nullable
    T getValue();
}
