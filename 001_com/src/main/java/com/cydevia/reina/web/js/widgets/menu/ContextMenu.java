/*
 * Top-level context menu that opens where a contextmenu event occurred and stops the event from
 * propagating. The first activation creates and registers the popup container. Every activation
 * then reloads the items into it, places it next to the pointer and shows it. Only after a 100 ms
 * timeout is a click listener added to the top-level window.
 */
package com.cydevia.reina.web.js.widgets.menu;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JWindow;

import java.util.List;

public class ContextMenu extends ContextSubMenu implements IContextMenu {

	public ContextMenu(List<IContextMenuItem> items) {
		super(items);
	}

	public void handleOnContextMenuEvent(Event event, Node target) {
		activate(event.getClientX(), event.getClientY());
		JSUtil.stopEventPropagation(event);
	}

	public boolean activate(int x, int y) {

		if (container == null) {
			container = new ContextMenuPopupContainer();
			registerChild(container);
			container.setCssClass (css().Css());
		}

		update();

		// Offsets of 2 px down and 5 px right: a right click at (100, 50) puts the popup at top 52
		// and left 105.
		container.setTop(y+2);
		container.setLeft(x+5);
		container.show(null);

		JSContext.setJSTimeout(new IJSCallback() {

			public void callBack() {
				JWindow.getTopLevelWindow().addClickListener(onclick);
			}
		}, 100);

		return false;
	}

	private void update (){
		List itemsToRender = null;
		
		itemsToRender = items;

		if (container != null) {
			container.setItems(itemsToRender);
		}
	}

}
