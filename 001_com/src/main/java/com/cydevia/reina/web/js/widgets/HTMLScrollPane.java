/*
 * Container that takes its CSS class from a lazily injected stylesheet and, on each size change,
 * sets its element's height in pixels to its parent node's offset height before letting the
 * superclass propagate the change.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

public class HTMLScrollPane extends HTMLContainer{

	
	private static CssBundle CSSB;
	
	public interface CSS extends CssResource {
		String Css();
		}
	
	/**
	 * match the css class
	 */
	protected interface CssBundle extends ClientBundle {

		@Source("HTMLScrollPane.css")
		HTMLScrollPane.CSS css();
	}
	
	public static final HTMLScrollPane.CSS css2() {
		if (CSSB==null){
			CSSB=GWT.<CssBundle>create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}
	
	public HTMLScrollPane() {
		super();
		this.cssClass=css2().Css();
	}
	
	/**
	 * When true, sizeChanged skips the height sync but still calls the superclass.
	 */
	public boolean ignoreSizeChange=false;
	
	@Override
	public void sizeChanged() {

		if (getContainer()!=null && !ignoreSizeChange) {
			
			// The parent's offset height is copied, so this pane always fills its parent
			// vertically.
			Element par=(Element) getContainer().getParentNode();
			if (par!=null) {
				int h=par.getOffsetHeight();
				container.getStyle().setHeight(h,Style.Unit.PX);
			}

		}
		
		super.sizeChanged();
	}
}
