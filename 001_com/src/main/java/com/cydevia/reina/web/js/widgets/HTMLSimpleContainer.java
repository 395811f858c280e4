/*
 * Plain container whose CSS class comes from a stylesheet injected once on first use, optionally
 * starting with given HTML content.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

public class HTMLSimpleContainer extends HTMLContainer {
	
	private static CssBundle CSSB;
	
	public interface CSS extends CssResource {
		String Css();
	}
	
	/**
	 * match the css class
	 */
	protected interface CssBundle extends ClientBundle {

		@Source("HTMLSimpleContainer.css")
		HTMLSimpleContainer.CSS css();
	}
	
	public static final HTMLSimpleContainer.CSS css2() {
		if (CSSB==null){
			CSSB=GWT.<CssBundle>create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}
	
	public HTMLSimpleContainer() {
		super();
		this.cssClass=css2().Css();
	}
	
	/**
	 * Delegates to the no-arg constructor first so the CSS class is set before the content.
	 */
	public HTMLSimpleContainer(String formattedText) {
		this();
		setHTMLContent(formattedText);
	}
}
