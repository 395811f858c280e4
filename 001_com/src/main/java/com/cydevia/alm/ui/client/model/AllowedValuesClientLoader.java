/*
 * Loads the allowed values described by an IJSAllowedValuesLoader, using the loader itself as a
 * one-entry cache.
 */
package com.cydevia.alm.ui.client.model;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.shared.IJSAllowedValuesLoader;

public class AllowedValuesClientLoader {

	public static void load(final IJSAllowedValuesLoader allowedValuesLoader, final RPCCallback<IAllowedValues> callback) {
		// On a cache hit the callback runs synchronously, before load returns, and no request is
		// sent.
		if (allowedValuesLoader.getCached() != null) {
			callback.onSuccess(allowedValuesLoader.getCached());
			return;
		}
		// A new service proxy is created on every uncached call and passed through
		// CydeviaRPCRB.setTo before use.
		PObjectDataServiceAsync service = CydeviaRPCRB.setTo(GWT.<PObjectDataService> create(PObjectDataService.class));
		service.loadAllowedValues(allowedValuesLoader, new RPCRegisteredCallback<IAllowedValues>(callback) {
			@Override
			public void callback(IAllowedValues arg) {
				// The result is cached before the caller's callback runs, so a load started from
				// inside that callback hits the cache.
				allowedValuesLoader.setCached(arg);
				this.executeParentCallback(arg);
			}
		});
	}
}
