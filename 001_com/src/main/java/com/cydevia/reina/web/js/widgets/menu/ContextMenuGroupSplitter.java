/*
 * Labeled separator row for a context menu. One wide cell holds a nested one-row table. The first
 * cell of that table shows the label in italic, and the second cell takes its class from this
 * splitter's own CSS bundle. The splitter has no DOM handle or submenu, and it ignores hover,
 * action and hide calls.
 */
package com.cydevia.reina.web.js.widgets.menu;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;

public class ContextMenuGroupSplitter extends HTMLJsContainerWidget implements IContextMenuItem {
	
	
	/**
	 * Created on the first css() call and shared by every splitter; the styles are injected once
	 * at that point.
	 */
	private static CssBundle CSSB;
	private String label;

	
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
		@Source("ContextMenuGroupSplitter.css")
		CSS css();
	}
	
	public ContextMenuGroupSplitter(String label) {
		this.label = label;
	}

	@Override
	public Element getJDOM() {
		return null;
	}

	@Override
	public void render(IHTMLJsBuilder out) {
		
		out.appendElementStart("tr", null, null, null);
		// The min-width of 150px keeps the separator row at least that wide even when the label is
		// short.
		out.appendCellStart("4", null, null, null, null,"min-width:150px;");
		out.appendTable("0","0",null,"width:100%;");
		out.appendHTML("<tr>");
		out.appendCellStart(null,null,null,null,null,"color:#22395E;font-style: italic;height:18px;padding-left:2px;padding-right:4px;white-space: nowrap;");
		out.appendText(label);
		out.appendHTML("</td>");
		// The second cell is opened with only the Td class and left empty; it is closed together
		// with the nested table on the next append.
		out.appendCellStart(null,null,null,null,css().Td(),null);
		
		out.appendHTML("</td></tr></table>");
		
		// Closes the outer cell and row opened at the start of render.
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
