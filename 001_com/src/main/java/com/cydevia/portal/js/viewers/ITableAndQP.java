package com.cydevia.portal.js.viewers;

import com.cydevia.portal.js.navigation.INavigationAwareWidget;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.treetable.ITableIterator;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A table with its query panel, usable as a navigation-aware widget.
 */
public interface ITableAndQP extends IHTMLJsWidget, INavigationAwareWidget {
	/**
	 * This callback is called when instances in the table are selected.
	 */
	interface ISelectionCallback {
		void instancesSelected(Set<String> uris);		
		void displayExternalRevision(String revision);
	}
	
	interface ICreateCallback {
		void create(Map<String, Object> customFields);
	}
	
	/**
	 * Trims the current selection; a limit of zero clears it and a negative one leaves it
	 * unchanged.
	 */
	interface ITableSelectionModifier {
		void reduceSelection(int limit);
		@NotNull
		JSUIOQueryTable getQueryTable();
	}
	
	void setSelectionCallback(ISelectionCallback selectionCallback);	
	
	void setCreateCallback(ICreateCallback createCallback);

	void select(Set<String> uris);
	
	void selectIfNothingSelected(Set<String> uris);
	
	void instancesUpdated(@NotNull Set<String> uris);
	
	void instancesDeleted(@NotNull Set<String> uris);
	
	ITableIterator getTableIterator();

	ITableSelectionModifier getTableSelectionModifier();
	
	/**
	 * Optional. Implementations should return null if not implemented.
	 */
	IHTMLJsWidget getQueryPanel();
	
	/**
	 * Optional. Implementations should return null if not implemented.
	 */
	IHTMLJsWidget getTable();
	
	/**
	 * 
	 * NOTE: Implement the following 2 functions only if the table and its associated query panel
	 * need to switch between horizontal and vertical layouts.
	 */
		
	/**
	 * 
	 * @return true if an implementor enables explicit switching of layouts (between horizontal and vertical)
	 */
	boolean isLayoutSwitchingSupported();
	
	/**
	 * 
	 * @param vertical If true then vertical layout is set.
	 * Implementors should ensure both the query panel and table (component-wise) addapt to vertical layout changes.
	 */
	void layoutChanged(boolean vertical);
}
