package com.cydevia.reina.web.js.widgets;

import java.util.Collection;

/**
 * Interface for widgets that might contain other widgets
 * 
 */
public interface IHTMLJsContainerWidget extends IHTMLJsWidget {

	/**
	 * Children are added one at a time and removed singly or as a collection.
	 */
	public void registerChild(IHTMLJsWidget child);

	public void unRegisterChild(IHTMLJsWidget child);

	public void unRegisterChildren(
			Collection<? extends IHTMLJsWidget> children);

	/**
	 * Utility method for visiting all children of this container
	 * 
	 * @param visitor
	 */
	public void accept(IChildVisitor visitor);

	/**
	 * Interface for childrend visitor
	 * 
	 */
	public static interface IChildVisitor {
		/**
		 * Visit the child widget
		 * 
		 * @param widget
		 *            the child widget
		 * @return true if other children should be visited, false to interrupt
		 *         the children iteration
		 */
		public boolean visit(IHTMLJsWidget widget);
	}
}
