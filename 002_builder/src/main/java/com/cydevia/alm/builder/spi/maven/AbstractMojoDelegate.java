/*
 * Base for mojo delegates that stores the build artifact and platform provider given at
 * construction and returns them unchanged, leaving execute() to subclasses.
 */
package com.cydevia.alm.builder.spi.maven;

import com.cydevia.alm.builder.model.IBuildArtifact;

public abstract class AbstractMojoDelegate implements IMojoDelegate {
	
	private IBuildArtifact buildArtifact;
	
	private ICydeviaPlatformProviderShared cydeviaPlatformProvider;
	
	public AbstractMojoDelegate(IBuildArtifact buildArtifact, ICydeviaPlatformProviderShared cydeviaPlatformProvider) {
		this.buildArtifact = buildArtifact;
		this.cydeviaPlatformProvider = cydeviaPlatformProvider;
	}

	public IBuildArtifact getBuildArtifact() {
		return buildArtifact;
	}

	public ICydeviaPlatformProviderShared getCydeviaPlatformProvider() {
		return cydeviaPlatformProvider;
	}
}
