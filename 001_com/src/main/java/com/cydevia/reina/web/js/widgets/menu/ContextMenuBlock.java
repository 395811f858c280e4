/*
 * Menu entry that writes a caller-supplied HTML fragment as a table row with a single cell, so
 * arbitrary content can sit among the items of a context menu. It has no DOM handle and no
 * submenu: getJDOM and getSubMenu return null, and the hover, action and hide callbacks do
 * nothing.
 */
package com.cydevia.reina.web.js.widgets.menu;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;

public class ContextMenuBlock extends HTMLJsContainerWidget implements IContextMenuItem {

	private String html;
	
	/**
	 * Shared by all blocks; stays null until the first css() call, which creates the bundle and
	 * injects its styles once.
	 */
	private static CssBundle CSSB;

	public static final CSS css() {
		if (CSSB == null) {
			CSSB = GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}
	
	public interface CSS extends CssResource {
		String Td();
		String Css();
	}

	protected interface CssBundle extends ClientBundle {
		@Source("ContextMenuSplitter.css")
		CSS css();
	}
	
	public ContextMenuBlock(String html) {
		this.html = html;
	}

	@Override
	public Element getJDOM() {
		return null;
	}

	@Override
	public void render(IHTMLJsBuilder out) {
		out.appendElementStart("tr", null, null, null);
		out.appendCellStart("4", null, null, null, null,null);
		out.appendHTML(html);
		// The cell and row opened above are closed here by hand, after the fragment.
		out.appendHTML("</td></tr>");
	}

	@Override
	public void setParentMenu(IContextMenu contextMenu) {
	}

	@Override
	public ContextSubMenu getSubMenu() {
		return null;
	}

	@Override
	public void out() {		
	}

	@Override
	public void over() {		
	}

	@Override
	public void performAction() {		
	}

	@Override
	public void hide() {		
	}

	
	
}
