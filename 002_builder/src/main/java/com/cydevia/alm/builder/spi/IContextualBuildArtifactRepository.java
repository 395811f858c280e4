/*
 * Declares a disposable source of contextual wrappers, each obtained for a given build artifact.
 */
package com.cydevia.alm.builder.spi;

import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.core.util.IDisposable;

public interface IContextualBuildArtifactRepository extends IDisposable {

	IContextualBuildArtifact getContextualBuildArtifact(IBuildArtifact buildArtifact);

}
