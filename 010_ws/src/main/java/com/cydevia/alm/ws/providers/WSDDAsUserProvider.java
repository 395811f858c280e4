/*
 * Deployment provider named AsUserWrapper that wraps the configured base provider in a
 * DoAsUserWrapper.
 */
package com.cydevia.alm.ws.providers;

import org.apache.axis.providers.BasicProvider;

public class WSDDAsUserProvider extends WSDDWrappedProvider {
	private final String NAME = "AsUserWrapper";

	public String getName() {
		return NAME;
	}
	
	protected BasicProvider wrapProvider(BasicProvider baseProvider) {
		return new DoAsUserWrapper(baseProvider);
	}
	
}
