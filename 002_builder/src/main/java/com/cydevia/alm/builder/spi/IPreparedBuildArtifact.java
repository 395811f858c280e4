package com.cydevia.alm.builder.spi;

import com.cydevia.alm.builder.model.IBuildArtifactSelector;
import com.cydevia.alm.builder.model.ILocalDeploymentDefinition;

/**
 * Instances conforming to this interface are used as descriptors of build artifacts.
 * IBuildEngineer should return instances conforming to IPreparedBuildArtifact from
 * {@link IRecognizedBuildArtifact} when it can resolves whether given source repository
 * directly conforms to desired build artifact volume.
 *
 * <b>Note: IPreparedBuildArtifact is similar to IBuildArtifact but not exactly the same.
 * Do NOT use them interchangably.</b>
 */
public interface IPreparedBuildArtifact extends IBuildArtifactRecognizer.IRecognizedBuildArtifact {

	/**
	 * Setters filled in by the engineer while preparing the artifact.
	 */
	void setGroupId(String groupId);

	void setArtifactId(String artifactId);

	void setLabel(String label);

	void setDescription(String description);

	/**
	 * Marks another artifact as contained in this one.
	 */
	void addContainedArtifact(IBuildArtifactSelector selector);

	/**
	 * Marks an artifact this one needs built first.
	 */
	void addBuildDependency(IBuildArtifactSelector selector);

	void addResource(ILocalDeploymentDefinition deployDef);

	void addAggregationResource(ILocalDeploymentDefinition aggregationDef);

	/**
	 * Extra type-dependent value stored under a name.
	 */
	void setTypeSpecificValue(String name, String value);

}
