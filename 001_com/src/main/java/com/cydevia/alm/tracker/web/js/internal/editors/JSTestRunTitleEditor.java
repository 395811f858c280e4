/*
 * Text editor whose active and inactive states use the larger CSS classes from its own stylesheet.
 * On the first call to css3, the stylesheet bundle is created through GWT deferred binding and
 * injected into the page. It is then cached in a static field shared by every instance, so
 * injection happens only once.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.widgets.editors.JSTextEditor;

public class JSTestRunTitleEditor extends JSTextEditor {

	public static interface CSS extends CssResource {
		String InactiveBig();
		String ActiveBig();
	}
	protected static interface CssBundle extends ClientBundle {
		@Source("JSTestRunTitleEditor.css")
		JSTestRunTitleEditor.CSS css();
	}
	
	private static JSTestRunTitleEditor.CssBundle CSSB;
	
	public static final JSTestRunTitleEditor.CSS css3() {
		if(CSSB == null) {
			CSSB = (JSTestRunTitleEditor.CssBundle)GWT.create(JSTestRunTitleEditor.CssBundle.class);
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
