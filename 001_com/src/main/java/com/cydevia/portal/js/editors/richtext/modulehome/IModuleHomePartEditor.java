/*
 * Contract for the module home part editors: each one takes loaded data, reports changes and
 * notifies a callback when they occur, validates, prepares and fills save data, and supplies
 * undo/redo state.
 */
package com.cydevia.portal.js.editors.richtext.modulehome;

import com.cydevia.alm.ui.shared.tracker.JSModuleHomeData;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeSaveData;
import com.cydevia.portal.js.editors.richtext.RichTextUndoRedoHandler;
import com.cydevia.reina.web.js.util.IJSCallback;

public interface IModuleHomePartEditor extends RichTextUndoRedoHandler.StateContributor {

	void dataLoaded(JSModuleHomeData data);

	boolean isModified();

	void setModifiedChangeCallback(IJSCallback callback);

	String validate();

	void prepareDataForSave();

	void fillDataForSave(JSModuleHomeSaveData data);

}
