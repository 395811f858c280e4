package com.cydevia.alm.builder.spi;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.alm.builder.ISourceRepository;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Build artifact recognizer is responsible for discovering the artifacts in ISourceRepository.
 * Its role is to create {@link IRecognizedBuildArtifact} instances that are than used
 * to prepare the build context.<br/>
 * The artifact recognizers are registered using IBuildArtifactRecognizerRepository.
 */
public interface IBuildArtifactRecognizer {

	/**
	 * Checks if the recognizer is default answer (i.e. it cannot tell anything
	 * but it is better than nothing). When asked for recognition the recognizer
	 * will only be asked if there is no other recognizer that is not default.
	 *
	 * @return <code>true</code> if the recognizer is default answer, <code>false</code> otherwise
	 */
	boolean isDefaultRecognizer();

	/**
	 * Create a collection of {@link IRecognizedBuildArtifact} representing artifacts present
	 * in the location and its related locations; builder should not recurse deeper than the
	 * baselocation.
	 * <br/>In most cases the method should return collection containing only one IRecognizedBuildArtifact
	 * instance. You may return more than one artifact for the same location if the resource defintions
	 * in baselocation are too general to unequivocally describe the artifacts.
	 * <br/>The location is guaranteed to be on path from baselocation to the root of the sources;
	 * the recognizer is called on each level of the path, from the topmost location. If the recognized
	 * artifacts should not be replaced on the next level, baselocation should be set to the currently
	 * processed repository subfolder.
	 * <br/>The returned baselocation should be closer to the repository root or equal to the location passed in.
	 *
	 * @return collection of IRecognizedBuildArtifact or <code>null</code> if there is not enough data to create recognized artifact
	 * @throws GenericBuilderException in case of error in recognizing the artifacts
	 */
	Collection recognizeBuildArtifacts(ISourceRepository repository, ILocation location, ILocation baseLocation) throws GenericBuilderException;

	/**
	 * Result of recognition; the type selects the engineer that prepares it.
	 */
	public interface IRecognizedBuildArtifact {

		/**
		 * Key used to look up the IBuildArtifactEngineer.
		 */
		String getType();

		/**
		 * The repository where the source items come from; may be null.
		 */
		String getRepositoryTag();

		/**
		 * Location that should be used as baseLocation by next recognizer.
		 */
		ILocation getBaseLocation();

		/**
		 * Deployment resources of the artifact.
		 */
		List getResources();

		/**
		 * Resources used when the artifact aggregates others.
		 */
		List getAggregationResources();

		/**
		 * Raw configuration element the artifact was recognized from.
		 */
		Element getConfiguration();

	}

}
