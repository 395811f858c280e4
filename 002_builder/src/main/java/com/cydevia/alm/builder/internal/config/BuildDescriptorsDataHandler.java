/*
 * Adapter that lets the repository configuration framework load build descriptor XML: processData
 * parses each content stream into a BuildDescriptorsConfig, without consulting the location
 * argument.
 */
package com.cydevia.alm.builder.internal.config;

import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;

public class BuildDescriptorsDataHandler extends AbstractDataHandler implements IDataHandler {

	protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
		throw new RuntimeException("NOT IMPLEMENTED");
	}

	protected InputStream processConfig(Object data) throws Exception {
		throw new RuntimeException("NOT IMPLEMENTED");
	}

	protected Object processData(InputStream content, ILocation location) throws Exception {
		return new BuildDescriptorsConfig(content);
	}
}
