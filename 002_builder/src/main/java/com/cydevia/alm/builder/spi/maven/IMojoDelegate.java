/*
 * Unit of build work bound to one artifact and a platform provider, run through execute().
 */
package com.cydevia.alm.builder.spi.maven;

import com.cydevia.alm.builder.model.IBuildArtifact;

public interface IMojoDelegate {
	
	IBuildArtifact getBuildArtifact();
	
	ICydeviaPlatformProviderShared getCydeviaPlatformProvider();
	
	void execute() throws MojoExecutionException, MojoFailureException;

}
