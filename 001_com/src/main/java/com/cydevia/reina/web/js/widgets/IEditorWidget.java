package com.cydevia.reina.web.js.widgets;

/**
 * Interface that should be implemented by all editor widgets in JavaScript
 * dialogs. The interface defines the contract that can be understood and used
 * by {@link JDialog} or other dialog container implementations. This interface
 * allows to discard dialog editors, closing the dialog and prompt user if
 * he/she wants to discard unsaved changes.
 * 
 */
public interface IEditorWidget {

	/**
	 * This method handles the checking if there are any unsaved changes in the
	 * editor.
	 * 
	 * @return true if there are no pending changes. Returning false means that
	 *         the closing discard operation should stop.
	 */
	public boolean checkDiscardChanges();
	
	/**
	 * This method checks if there are any unsaved changes in the
	 * editor.
	 * 
	 * @return true if there are any unsaved changes
	 */
	public boolean areThereUnsavedChanges();

}
