package com.cydevia.alm.tracker;

import com.cydevia.alm.tracker.model.parameters.IParameterDefinition;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Represents dictionary containing parameter definitions.
 */
public interface IParametersLibrary extends Iterable<IParameterDefinition> {

    /**
     * Return list containing parameter definitions.
     * 
     * @return list containing parameter definitions.
     */
    @NotNull
    List<IParameterDefinition> asList();

    /**
     * Add new parameter with {@code id} to dictionary.
     * 
     * @param id parameter id
     * @return created {@link IParameterDefinition}.
     */
    @NotNull
    IParameterDefinition add(@NotNull String id);

    /**
     * Remove parameter definition from dictionary.
     * 
     * @param id definition id.
     * @return {@code true} if parameters was removed, or {@code false} otherwise.
     */
    boolean remove(@NotNull String id);

}
