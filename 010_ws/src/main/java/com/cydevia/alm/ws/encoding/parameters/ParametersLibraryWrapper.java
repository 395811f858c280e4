/*
 * Turns a parameters library into an array of ParameterDefinitionWrapper, one per entry of the
 * library's list and in its order; an empty library gives an empty array.
 */
package com.cydevia.alm.ws.encoding.parameters;

import com.cydevia.alm.tracker.IParametersLibrary;

import org.jetbrains.annotations.NotNull;

public class ParametersLibraryWrapper {

    @NotNull
    private final IParametersLibrary library;

    public ParametersLibraryWrapper(@NotNull IParametersLibrary library) {
        this.library = library;
    }

    @NotNull
    public ParameterDefinitionWrapper[] getParameterDefinitions() {
        return library.asList().stream()
                .map(d -> new ParameterDefinitionWrapper(d))
                .toArray(ParameterDefinitionWrapper[]::new);
    }

}
