/*
 * Text editor that styles its active and inactive states with the larger CSS classes from its own
 * stylesheet. The first call to css3 creates the bundle through GWT deferred binding and injects
 * it, and the static cache shares that bundle among all instances.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.widgets.editors.JSTextEditor;

public class JSTitleEditor extends JSTextEditor {

	public static interface CSS extends CssResource {
		String InactiveBig();
		String ActiveBig();
	}
	protected static interface CssBundle extends ClientBundle {
		@Source("JSTitleEditor.css")
		JSTitleEditor.CSS css();
	}
	
	private static JSTitleEditor.CssBundle CSSB;
	
	public static final JSTitleEditor.CSS css3() {
		if(CSSB == null) {
			CSSB = (JSTitleEditor.CssBundle)GWT.create(JSTitleEditor.CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}
	
	@Override
	protected String getInactiveClass() {
		return css3().InactiveBig();
	}

	@Override
	protected String getActiveClass() {
		return css3().ActiveBig();
	}
}
