/*
 * A panel with a title bar on top and a scrollable content area below, placed by a border layout
 * inside an HTMLComposite. Rendering and the DOM root both come from that composite, so the part
 * emits no markup of its own. Its style classes come from a bundle injected once on first use.
 */
package com.cydevia.portal.js.internal.navigation.classic;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.OverflowArea;
import com.cydevia.reina.web.js.widgets.TitleArea;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

/**
 * PART = Objekt s hlavickou a telem
 */

public class NavigatorPart extends HTMLJsContainerWidget {

	
	public interface CSS extends CssResource {
		String CssBigger();
		
		String Css();

		String Main();

	} 


	protected interface CssBundle extends ClientBundle {
		@Source("NavigatorPart.css") CSS css();
	}

	

	private static CssBundle CSSB;
	
	public static final CSS css() {
		if (CSSB == null) {
			CSSB = GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	} 




	private OverflowArea overflowArea;
	private HTMLComposite composite;
	private TitleArea titleArea;
	
	
	/**
	 * Bigger selects the larger title-row class and is also passed to TitleArea; the overflow
	 * setting goes unchanged to OverflowArea.
	 */
	public NavigatorPart(String title, boolean bigger, String oveflow) {
		titleArea = new TitleArea(title, bigger);
		overflowArea = new OverflowArea(null, oveflow);
		
		composite = new HTMLComposite();
		composite.setLayout(new JSBorderLayout(NavigatorPart.css().Main(), "table-layout:fixed;"));
		this.registerChild(composite);

		composite.addChild(titleArea, new BorderLayout.Data("top", (bigger ? css().CssBigger() : css().Css()), null));
		composite.addChild(overflowArea, new BorderLayout.Data("middle", null, null));

	}
	
	
	
	/**
	 * Icon actions go into the title bar, while setContent replaces what the scrollable middle
	 * area shows.
	 */
	public void addIconAction(IHTMLJsWidget action) {
		titleArea.addIconAction(action);
		
	}
	
	public void setContent(HTMLJsWidget content) {
		overflowArea.setContent(content);
	}
	
	
	
	/**
	 * The composite's element is returned because the composite renders the part's whole markup.
	 */
	@Override
	public Element getJDOM() {
		return composite.getJDOM();
	}
	
	
	@Override
	public void render(IHTMLJsBuilder builder) {
		composite.render(builder);
	}
	
	public TitleArea getTitleArea() {
		return titleArea;
	}
	
	
}
