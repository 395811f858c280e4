package com.cydevia.alm.builder.spi;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.alm.builder.ISourceRepository;
import com.cydevia.alm.builder.model.IBuildDescriptor;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Build engineer is responsible for operation related to preparation of {@link IBuildArtifact}.
 * Its main role is to create build artifact described by {@link IRecognizedBuildArtifact}.<br/>
 * The IBuildEngineer implementation should NOT register itself but should be described by configuration file
 * registered under META-INF/cydevia/builder.xml path.
 * <br/>
 * Example of builder.xml file with list of registered engineers:
 * <pre><code>
 * &lt;builder&gt;
 *    &lt;buildEngineer name="engineerForMavenArtifacts">org.module.EngineerForMavenArtifacts&lt;/buildEngineer&gt;
 *    &lt;buildEngineer name="engineerForMavenArtifacts">org.module.OtherEngineerForMavenArtifacts&lt;/buildEngineer&gt;
 * &lt;/builder&gt;
 *</code></pre>
 */
public interface IBuildArtifactEngineer {

	/**
	 * Key for attached values on a contextual artifact.
	 */
	public final static String ATTACHED_VALUE_LOCAL_POM = "local.pom";

	/**
	 * Prepares build context with build artifact and adds source artifacts.
	 * The deployment of artifacts files (if possible) is done here.
	 * <br/>It is not guaranteed that {@link #amendBuildArtifact(IEngineeringContext)}
	 * will be called for the recognized artifact (the artifact may be deprecated by the other).
	 * Thus it is possible to collect temporary information about the recognized artifacts that
	 * will be though disposed in this method.
	 * <br/>Note that artifacts may be recognized but not prepared repeatedly, e.g. when comparing
	 * Cydevia sources to previously remembered state.
	 * <br/>The passed recognizedBuildArtifact should be checked but it is pretty safe to assume that
	 * it describes a build artifact that can be prepared by the build engineer.
	 *
	 * @param ctx build artifact engineering context
	 * @throws GenericBuilderException if there was an error preparing the artifact
	 * @throws IllegalArgumentException if the implementation does not support the specified
	 *         repository or location
	 */
	void amendBuildArtifact(IEngineeringContext ctx) throws GenericBuilderException;

	/**
	 * Creates POM file for the artifact.
	 *
	 * @param ctx build artifact engineering context
	 * @param groupId artifact groupId
	 * @param artifactId artifact artifactId
	 * @param pom POM file
	 * @return maven POM file
	 * @throws GenericBuilderException if the pom file cannot be created
	 */
	File createPOMFile(IEngineeringContext ctx, String groupId, String artifactId, File pom) throws GenericBuilderException;

	/**
	 * Maps a requested goal to the Maven goals to run.
	 */
	List deriveMavenGoals(IEngineeringContext ctx, String goal);

	/**
	 * Returns the concrete deployment definitions that a derived definition expands to.
	 */
	Collection expandDerivedBuildDeploymentDefinition(IEngineeringContext ctx, IBuildDescriptor.IDerivedBuildDeploymentDefinition def);

	/**
	 * Context for the build engineer
	 */
	public interface IEngineeringContext {

		IPreparedBuildArtifact getPreparedBuildArtifact();

		IContextualBuildArtifact getContextualBuildArtifact();

		ISourceRepository getSourceRepository();

		IContextualBuildArtifactRepository getContextualBuildArtifactRepository();

		/**
		 * Records a file produced while engineering the artifact.
		 */
		void registerOutputFile(File outputFile);

	}

}
