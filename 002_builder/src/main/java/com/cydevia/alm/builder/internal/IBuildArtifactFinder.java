/*
 * Looks up build artifacts by group and artifact id, and tells whether an artifact is artificial.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.model.IBuildArtifact;

public interface IBuildArtifactFinder
{
    IBuildArtifact findBuildArtifact(String groupId, String artifactId);
    boolean isArtificialBuildArtifact(IBuildArtifact buildArtifact);
}
