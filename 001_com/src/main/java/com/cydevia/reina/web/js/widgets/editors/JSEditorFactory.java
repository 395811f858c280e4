/*
 * Builds editors through a lazily created shared instance. createEditor picks the editor from the
 * enum and falls back to JSNoEditor for null. An ArrayList value is passed as a shallow copy, so
 * changes to the list do not reach the caller's list. The model is created before relations and
 * edit-on-demand are set, since getModel needs it.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSFieldRelations;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class JSEditorFactory {
	private static JSEditorFactory instance;
	
	protected JSEditorFactory() {
	}
	
	public static JSEditorFactory getInstance() {
		if (instance==null)
			instance = new JSEditorFactory();
		return instance;
	}
	
	public IJSEditor createEditor(JSEditorEnum type, Object data, String label, IAllowedValues allowedValues, @NotNull JSFieldRelations fieldRelations, boolean readOnly, boolean canAdd, boolean canRemove, boolean isRequired, boolean editOnDemand) {
		
		if (type==null)
			type = JSEditorEnum.JSNoEditor;
		
		IJSEditor editor = type.create();
		
		//the editor works on a copy of the passed list
		if (data instanceof ArrayList) { 
			data = new ArrayList(((ArrayList)data));
		}
		
		editor.createModel(data, label, allowedValues, readOnly, canAdd, canRemove, isRequired);
		
		editor.getModel().setFieldRelations(fieldRelations);
		
		editor.setEditOnDemand(editOnDemand);
		
		return editor;
	}
}
