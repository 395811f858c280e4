/*
 * Contract through which delegates reach the platform and the current build, job and logger, and
 * ask how a build artifact is classified.
 */
package com.cydevia.alm.builder.spi.maven;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.ILogger;

public interface ICydeviaPlatformProviderShared {
	
	/**
	 * Lookup key equal to this interface's fully qualified name.
	 */
	public static final String ROLE = ICydeviaPlatformProviderShared.class.getName();
	
	IPlatform getPlatform();

	IBuild getBuild();

	IJob getJob();
	
	ILogger getLogger();
	
	boolean isArtificialBuildArtifact(IBuildArtifact buildArtifact);
	boolean isBaseBuildArtifact(IBuildArtifact buildArtifact);

}
