/*
 * Names a configured operation together with its string parameters. A null map becomes an empty
 * one. A given map is wrapped read-only, and as a view it still shows later changes made through
 * the caller's map.
 */
package com.cydevia.alm.tracker.internal.workflow.config;

import com.cydevia.alm.tracker.workflow.config.IOperation;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Operation implements IOperation {

    @NotNull
    private final String name;
    @NotNull
    private final Map<String, String> params;


    public Operation(@NotNull String name, @Nullable Map<String, String> params) {
        this.name = name;
        this.params = params != null ? Collections.unmodifiableMap(params) : Collections.<String, String>emptyMap();
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    @NotNull
    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        // Example: name "check" with params {a=1} prints as "check: {a=1}".
        return name + ": " + params;
    }
}
