/*
 * Popup that holds the rows of a context menu. setItems unregisters the previous items, then
 * registers and renders the new ones into a padded div that wraps a table. The result replaces the
 * popup's HTML content. The last list given is kept, so disableChilds can hide every item and
 * getItems can return the list.
 */
package com.cydevia.reina.web.js.widgets.menu;

import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLPopupContainer;

import java.util.List;

public class ContextMenuPopupContainer extends HTMLPopupContainer implements IContextMenu {

	private List<IContextMenuItem> oldItems;
	
	public ContextMenuPopupContainer() {
	}
	
	public void setItems(List<IContextMenuItem> items) {
		
		if(oldItems != null){
			for (Object element : oldItems) {
				IContextMenuItem contextMenuItem = (IContextMenuItem) element;
				unRegisterChild(contextMenuItem);
			}
		}
		
		// Kept before rendering so the next setItems can unregister these same items.
		oldItems = items;
		
		IHTMLJsBuilder html = new HTMLBuilder();

		html.appendElementStart("div", null, "padding:6px;", null);
		html.appendTable("0","0",null,"text-align:left;");
		
		// A null list renders an empty table, and disableChilds then returns at once.
		if(items != null){
			for (IContextMenuItem item : items) {
				registerChild(item);
				item.render(html);
			}
		}
		
		html.appendElementEnd("table");
		
		html.appendElementEnd("div");
		setHTMLContent(html.toString());
	}

	@Override
	public void disableChilds() {
		if(oldItems == null){
			  return;
		}
		for (Object element : oldItems) {
			if(element instanceof IContextMenuItem){
				IContextMenuItem item = (IContextMenuItem) element;
				item.hide();
			}
		}
	}

	@Override
	public void itemActivated(IContextMenuItem item) {		
	}

	@Override
	public List<IContextMenuItem> getItems() {
		return oldItems;
	}

}
