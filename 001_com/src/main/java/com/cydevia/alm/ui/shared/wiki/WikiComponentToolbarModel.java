/*
 * Keeps the toolbar logic apart from its widgets: the model tracks whether a configuration exists
 * and whether the user is editing. updateState recomputes buttons, info message and input lock
 * from those flags, permission and the current project scope, writing to the connected view. The
 * press handlers guard on permission, run a subclass hook, and in its done callback update the
 * flags and recompute the state.
 */
package com.cydevia.alm.ui.shared.wiki;

import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

/**
 * 
 * Shared resources for WikiConfiguration widgets. Contains toolbar for control the editor.
 * 
 */
public abstract class WikiComponentToolbarModel {

	private boolean configurationExists;
	private boolean editing;
	private final boolean allowsCreateAndDelete;
	private boolean hasModifyPermission;
	protected String pathToXMLFile;

	/**
	 * Null until connect, and every update writes through it, so connect must come first.
	 */
	private WikiComponentToolbarView view;

	public WikiComponentToolbarModel(boolean configurationExists, boolean allowsCreateAndDelete, boolean hasModifyPermission, String pathToXMLFile) {
		this.configurationExists = configurationExists;
		this.allowsCreateAndDelete = allowsCreateAndDelete;
		this.hasModifyPermission = hasModifyPermission;
		this.pathToXMLFile = pathToXMLFile;

		// Editing starts when the user may modify and either a configuration exists or there is
		// no create button; otherwise create must be pressed first.
		this.editing = (configurationExists || !allowsCreateAndDelete) && hasModifyPermission;
	}

	public void connect(WikiComponentToolbarView view) {
		this.view = view;
		view.connect(this);
		updateBbuttonTooltips();
		updateState();
	}

	/**
	 * Without permission, create, save and delete get the no-permission tooltip while cancel keeps
	 * its own; with permission only create's tooltip is set, by scope.
	 */
	protected void updateBbuttonTooltips() {
		if (!this.hasModifyPermission) {
			String tooltip = Localization.getString("administration.noPermission.tooltip");
			this.view.createButton.setTooltip(tooltip);
			this.view.saveButton.setTooltip(tooltip);
			this.view.deleteButton.setTooltip(tooltip);
		} else {
			this.view.createButton.setTooltip(getProjectId() != null
					? Localization.getString("administration.createButtonTooltipProject")
					: Localization.getString("administration.createButtonTooltipGlobal"));
		}
	}

	protected String getProjectId() {
		return NavigationControler.getInstance().getCurrentContext().getScope().getProjectId();
	}

	protected abstract String validateEditor();

	protected abstract boolean isEditorEmpty();

	protected abstract boolean isEditorModified();

	protected abstract void handleSave(ToolbarActionCallback callback);

	protected abstract void handleRevert(ToolbarActionCallback callback);

	protected void handleRemoveProjectConfiguration(ToolbarActionCallback callback) {
	}

	protected void enableAllInputs(boolean enabled) {
	}

	/**
	 * Save and cancel read isEditorModified and isEditorEmpty only when the state is recomputed,
	 * so edits show up after this call.
	 */
	public void dataChanged() {
		updateState();
	}

	public void setPathToXMLFile(String pathToXMLFile) {
		this.pathToXMLFile = pathToXMLFile;
	}

	/**
	 * Without permission, the project read-only text needs both a project scope and an existing
	 * configuration; every other case gets the global read-only text.
	 */
	protected void updateMessage() {
		String message = null;
		if (editing) {
			if (configurationExists) {
				if (getProjectId() != null) {
					message = Localization.getString("administration.editProjectConfig");
				} else {
					message = Localization.getString("administration.editingExistingConfiguration");
				}
			} else {
				if (getProjectId() != null) {
					message = Localization.getString("administration.editNewProjectConfig");
				} else {
					message = Localization.getString("administration.editNewGlobalConfig");
				}
			}
		} else {
			// not editing, but user can edit
			if (hasModifyPermission) {
				if (getProjectId() != null) {
					message = Localization.getString("administration.editNonExistingProjectConfig");
				} else {
					message = Localization.getString("administration.editNonExistingGlobalConfig");
				}
			} else {
				// not editing, and user can not edit
				if (getProjectId() != null && configurationExists) {
					message = Localization.getString("administration.projectConfigReadOnly");
				} else {
					message = Localization.getString("administration.globalConfigReadOnly");
				}
			}
		}

		if (message != null) {
			this.view.setInfoMessage(message);
		}
	}

	/**
	 * Delete is offered only in project scope with an existing configuration. Save and cancel
	 * share one flag: with permission, editing and a modified non-empty editor both turn on;
	 * emptying the editor turns both off.
	 */
	protected void updateButtonStates() {
		this.view.createButton.setVisible(allowsCreateAndDelete);
		this.view.deleteButton.setVisible(allowsCreateAndDelete);
		if (allowsCreateAndDelete) {
			this.view.createButton.setEnabled(hasModifyPermission && !editing);
			this.view.deleteButton.setEnabled(hasModifyPermission && configurationExists && getProjectId() != null);
		}
		boolean isModified = isEditorModified();
		boolean saveAndCancelEnabled = hasModifyPermission && editing && isModified && !isEditorEmpty();
		this.view.saveButton.setEnabled(saveAndCancelEnabled);
		this.view.cancelButton.setEnabled(saveAndCancelEnabled);
	}

	protected void updateState() {
		updateButtonStates();
		updateMessage();
		enableAllInputs(editing);
	}

	protected void savePressed() {
		if (!hasModifyPermission) {
			return;
		}

		if (validateEditor() != null) {
			JSSharedUtil.alert(validateEditor());
		} else {
			this.view.startProgress();

			handleSave(new ToolbarActionCallback() {
				@Override
				public void done() {
					// The saved message must follow updateState, since updateMessage would
					// overwrite it.
					configurationExists = true;
					updateState();
					WikiComponentToolbarModel.this.view.setInfoMessage(Localization.getString("administration.configSaved"));
				}
			});

		}
	}

	protected void cancelPressed() {
		boolean confirm = JSSharedUtil.confirm(Localization.getString("administration.doYouWishToCancel"), true);
		if (confirm) {
			this.view.startProgress();
			handleRevert(new ToolbarActionCallback() {
				@Override
				public void done() {
					// Restores the constructor's rule, so a create cancelled before any save
					// returns to not editing.
					editing = (configurationExists || !allowsCreateAndDelete) && hasModifyPermission;
					updateState();
				}
			});
		}
	}

	protected boolean existConfiguration() {
		return configurationExists;
	}

	protected void createPressed() {
		if (!hasModifyPermission) {
			return;
		}

		editing = true;
		updateState();
	}

	protected void deletePressed() {
		if (!hasModifyPermission) {
			return;
		}

		boolean confirm = JSSharedUtil.confirm(Localization.getString("administration.doYouWishToDelete"), true);
		if (confirm) {
			this.view.startProgress();
			handleRemoveProjectConfiguration(new ToolbarActionCallback() {
				@Override
				public void done() {
					// After removal, create is offered again because editing is off.
					editing = false;
					configurationExists = false;
					updateState();
				}
			});
		}
	}

	public static interface ToolbarActionCallback {
		/**
		 * Called when the processing of an action is done on the client. 
		 */
		void done();

	}
}
