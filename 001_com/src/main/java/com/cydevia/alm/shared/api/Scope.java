package com.cydevia.alm.shared.api;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Scope determines configuration visibility.
 * "Global" scope is an application-wide scope and all configuration elements set with this scope are visible from the whole application.
 * "Project" scope sets visibility to a project (including all of its subprojects).
 */
public interface Scope extends IsSerializable, Serializable
{
    /**
     * Returns Project ID. For GLOBAL it returns null.
     * @return project Id
     */
    @Nullable
    String projectId();

    /**
     * Returns a portal path to the Project.
     * @return portal path
     */
    @NotNull
    String path();

    /**
     * True for the application-wide scope, whose projectId() is null; false for a project scope.
     */
    boolean isGlobal();
}
