/*
 * A toggle button that swaps its label and icon between the expand and collapse texts on every
 * click, then passes the same click to the handler given by its owner. Its two style classes come
 * from a stylesheet bundle shared by all instances.
 */
package com.cydevia.portal.js.internal.navigation.classic;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.localization.Localization;

public class MoreButton extends JButton {

	
	public interface CSSMore extends CssResource {
		String Css();
		String Label();
	}
	
	
	protected interface CssBundleMore extends ClientBundle {
		
		@Source("MoreButton.css") 
		CSSMore css();
		
	}
	
	
	
	/**
	 * Created on the first cssMore call and reused afterwards, so the stylesheet is injected at
	 * most once whatever the number of buttons.
	 */
	private static CssBundleMore CSSB;
	
	
	public static CSSMore cssMore() {
		if (CSSB == null) {
			CSSB = GWT.create(CssBundleMore.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}
	
	
	/**
	 * False while the expand label and icon are shown; it flips before the owner's handler runs,
	 * so that handler already sees the new state.
	 */
	private boolean moreShown = false;
	
	public MoreButton(final IJSEventHandler handler) {
		super(Localization.getString("definition.expand"), "/cydevia/ria/images/control/expand_morebutton.png", null, null, false, null);
		
		clickHandler = new IJSEventHandler() {

			@Override
			public void handleEvent(Event event, Node node) {
				
				if (moreShown) {
					setLabel(Localization.getString("definition.expand"));
					setIconUrl("/cydevia/ria/images/control/expand_morebutton.png");
					moreShown = false;
				} else {
					setLabel(Localization.getString("definition.collapse"));
					setIconUrl("/cydevia/ria/images/control/collapse_morebutton.png");
					moreShown = true;
				}
				
				handler.handleEvent(event, node);
			}
			
		};
		
		// The registered listener calls through the clickHandler field at click time, so the
		// toggle plus owner callback set above is what runs on each click.
		this.handlerReference = this.registerEventHandler("click", new IJSEventHandler() {

			@Override
			public void handleEvent(Event event, Node node) {
				clickHandler.handleEvent(event, node);
			}

		}, false);
		
	}
	
	@Override
	protected String StyleCss() {
		return MoreButton.cssMore().Css();
	}
	
	@Override
	protected String StyleLabel() {
		return MoreButton.cssMore().Label();
	}

}
