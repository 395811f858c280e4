package com.cydevia.alm.tracker.internal.model.parameters;

import com.cydevia.alm.tracker.model.parameters.IParameter;
import com.cydevia.alm.tracker.model.parameters.IParameterDefinition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class can be used for obtaining parameter definition where no value is needed or obtainable.
 */
public class EmptyParameter<T> implements IParameter<T> {
    /**
     * The definition is only read here; the name always comes from it, so a placeholder sorts and
     * matches by the definition's name.
     */
    @NotNull
    private IParameterDefinition definition;

    /**
     * @param definition parameter's definition
     */
    public EmptyParameter(@NotNull IParameterDefinition definition) {
        this.definition = definition;
    }

    @Override
    @NotNull
    public String getName() {
        return definition.getName();
    }

    /**
     * @return null, there is no parameter's value
     */
    @Override
    @Nullable
    public T getValue() {
        return null;
    }
}
