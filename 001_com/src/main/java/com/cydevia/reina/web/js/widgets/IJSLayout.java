package com.cydevia.reina.web.js.widgets;

/**
 * The interface for layouts and containers.
 * 
 */
public interface IJSLayout {

	/**
	 * Cascade a size changed event to all "child" layouts.
	 */
	public void sizeChanged();

	/**
	 * Unregister widget on the destroy or toggle event
	 */
	public void unregistered();

}
