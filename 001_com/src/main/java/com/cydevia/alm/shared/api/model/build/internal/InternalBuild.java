/*
 * Adds to a build a nullable artifact label read through getArtifactLabel.
 */
package com.cydevia.alm.shared.api.model.build.internal;

import com.cydevia.alm.shared.api.model.build.Build;

import org.jetbrains.annotations.Nullable;

public interface InternalBuild extends Build {

    @Nullable
    String getArtifactLabel();

}
