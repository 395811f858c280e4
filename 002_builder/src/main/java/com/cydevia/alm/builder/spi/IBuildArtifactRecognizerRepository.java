/*
 * Declares a registry that lists recognizers and adds or removes them one at a time.
 */
package com.cydevia.alm.builder.spi;

import java.util.List;

public interface IBuildArtifactRecognizerRepository {

	List getRecognizers();

	void registerRecognizer(IBuildArtifactRecognizer recognizer);

	void unregisterRecognizer(IBuildArtifactRecognizer recognizer);

}
