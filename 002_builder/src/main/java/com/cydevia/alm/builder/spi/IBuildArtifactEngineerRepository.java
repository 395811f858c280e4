/*
 * Declares a registry of build artifact engineers keyed by a type string.
 */
package com.cydevia.alm.builder.spi;

public interface IBuildArtifactEngineerRepository {

	IBuildArtifactEngineer getBuildArtifactEngineer(String type);

	void registerBuildArtifactEngineer(String type, IBuildArtifactEngineer engineer);

	void unregisterBuildArtifactEngineer(String type);

}
