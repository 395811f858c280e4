/*
 * Project that also exposes a location path as a non-null string.
 */
package com.cydevia.alm.shared.api.model.project.internal;

import com.cydevia.alm.shared.api.model.project.Project;

import org.jetbrains.annotations.NotNull;

public interface InternalProject extends Project {
    @NotNull
    String locationPath();

}
