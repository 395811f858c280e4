/*
 * Adapter that lets the repository configuration framework load calculation descriptor XML: each
 * stream becomes a CalculationDescriptorsConfig, and results are combined by merging the newer one
 * into the previous result.
 */
package com.cydevia.alm.builder.internal.config;

import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;

public class CalculationDescriptorsDataHandler extends AbstractDataHandler implements IDataHandler {

	protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
		// Both casts expect results from processData. The previous config is changed in place and
		// returned as the running result.
		final CalculationDescriptorsConfig previousConfig = (CalculationDescriptorsConfig) previousResult;
		final CalculationDescriptorsConfig config = (CalculationDescriptorsConfig) singleConf;
		previousConfig.merge(config);
		return previousConfig;
	}

	protected InputStream processConfig(Object data) throws Exception {
		throw new RuntimeException("NOT IMPLEMENTED");
	}

	protected Object processData(InputStream content, ILocation location) throws Exception {
		return new CalculationDescriptorsConfig(content);
	}
}
