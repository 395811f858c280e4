/*
 * Declares access to a build artifact plus extra values attached and read by string key.
 */
package com.cydevia.alm.builder.spi;

import com.cydevia.alm.builder.model.IBuildArtifact;

public interface IContextualBuildArtifact {
	
	IBuildArtifact getBuildArtifact();

	void addAttachedValue(String key, Object value);

	Object getAttachedValue(String key);

}
