/*
 * Search button with the fixed search icon that takes its toggle, normal, hover and disabled class
 * names from its own stylesheet instead of the inherited ones. The stylesheet bundle is created
 * and injected on the first cssSearch() call and shared after that.
 */
package com.cydevia.portal.js.viewers.querypanel;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarMergedButton;

public class SearchQueryButton extends ToolbarMergedButton {

	private static CssBundleSearch CSSB3;

	/**
	 * Lazily creates the bundle and injects its CSS once, so each style getter can call this
	 * directly.
	 */
	public static CSSSearch cssSearch() {
        if (CSSB3 == null) {
        	CSSB3 = (CssBundleSearch) GWT.create(CssBundleSearch.class);
        	CSSB3.css().ensureInjected();
        }
        return CSSB3.css();
    }
	
	public interface CSSSearch extends CssResource {
		String Toggle();
		String CssDisabled();
		String Css();
		String CssOver();
	}
	
	protected interface CssBundleSearch extends ClientBundle {

		@Source("SearchQueryButton.css") CSSSearch css();
	}

	/**
	 * Passes no label, so the button shows only the icon and the tooltip text.
	 */
	public SearchQueryButton(String tooltip, IJSEventHandler clickHandler,
			boolean disabled) {
		super(null, "/cydevia/ria/images/searchButtonIcon.png", tooltip,
				clickHandler, disabled);
	}

	@Override
	protected String StyleToggle() {
		return cssSearch().Toggle();
	}

	@Override
	protected String StyleCssDisabled() {
		return cssSearch().CssDisabled();
	}

	@Override
	protected String StyleCss() {
		return cssSearch().Css();
	}

	@Override
	protected String StyleCssOver() {
		return cssSearch().CssOver();
	}
}
