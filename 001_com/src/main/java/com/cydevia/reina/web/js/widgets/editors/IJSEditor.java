/*
 * Contract for a client-side field editor: it builds and owns a typed model, renders into an HTML
 * builder, validates and can switch to edit-on-demand mode.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.google.gwt.dom.client.Node;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

public interface IJSEditor<T> extends IHTMLJsWidget{
	
	public Node getJDOM();
	
	/**
	 * Creates the editor's model from the initial data and the edit permissions; getModel then
	 * returns it.
	 */
	public JSEditorModel<T> createModel(T data, String fieldName, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove, boolean mixedEditMode);
	
	public JSEditorModel<T> getModel();
	
	public void setEditOnDemand(boolean editOnDemand);
	
	public boolean isEditOnDemand();
	
	/**
	 * Returns an error message, or null when the value is valid.
	 */
	public String validate();
	
	public void render(IHTMLJsBuilder b);
	
	public void focus();
	
	public void setMultiEditStyle();
	
	public void enableMappingSupport();
	
	public void setTabIndex(int tabIndex);
	
}
