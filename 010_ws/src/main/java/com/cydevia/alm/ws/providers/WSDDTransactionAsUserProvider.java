/*
 * Deployment provider whose wrapping runs the subject check and doAsUser first, then the
 * transaction handling around the base provider.
 */
package com.cydevia.alm.ws.providers;

import org.apache.axis.providers.BasicProvider;

public class WSDDTransactionAsUserProvider extends WSDDWrappedProvider {
	private final String NAME = "TransactionAsUserWrapper";

	public String getName() {
		return NAME;
	}
	
	protected BasicProvider wrapProvider(BasicProvider baseProvider) {
		return new DoAsUserWrapper(new TransactionWrapper(baseProvider));
	}
	
}
