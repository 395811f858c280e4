/*
 * GWT module entry point whose onModuleLoad does nothing.
 */
package com.cydevia.alm.ui.client.widgets.base;

import com.google.gwt.core.client.EntryPoint;

public class DEBUGEntry implements EntryPoint {

	@Override
	public void onModuleLoad() {
	}

}
