package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.html.IHTMLWidget;

import java.util.List;

public interface IHTMLJsWidget extends IHTMLWidget {

	public boolean handleEvent(Event event, List<String> handlerCodes,
			String outerhtml, Node target);

	/**
	 * Writes this widget's markup into the builder. The widgets here store the element ids the
	 * builder returns and reset cached elements.
	 */
	public void render(IHTMLJsBuilder builder);

	/**
	 * Cascade a size changed event to all "child" widgets. Reversed order
	 * from {@link IJSLayout#sizeChanged()}
	 */

	public void sizeChanged();


	/**
	 * Register widget with all parents
	 */
	public void registered();

	/**
	 * Counterpart of registered().
	 */
	public void unregistered();

	/**
	 * @return true if widget or at least it's parent is registered.
	 */
	public boolean isRegisteredWithParents();


	/**
	 * Get widget's parent
	 * 
	 * @return parent
	 */
	public IHTMLJsWidget getParent();

	/**
	 * Set widget's parent
	 * 
	 * @param parent
	 *            parent
	 */
	public void setParent(IHTMLJsWidget parent);
	
	public String getPath();
	
	public String getWidgetId();
}
