/*
 * Callback that DleModel.onInitialize invokes once client-side initialization has finished.
 */
package com.cydevia.alm.shared.dle;

public interface DleInitializationListener {

	void onInitialize();
	
}
