/*
 * Builds an editor toolbar with create, save, cancel and delete buttons, an optional extra control
 * and a repository link, stacked above an info bar and the editor content in a row layout.
 * Subclasses supply validation, emptiness, save and revert. Each button handler shows a progress
 * image, calls the matching hook, and when the hook calls its callback, reruns
 * checkExistingConfiguration. That call resets buttons, inputs and the message from three flags:
 * source XML exists, default data is shown, and a project id was set at construction. Editors
 * report edits through dataChanged, which drives save, cancel and isSaved.
 */
package com.cydevia.alm.ui.shared.wiki;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarSplitter;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

/**
 * 
 * Shared resources for WikiConfiguration widgets. Contains toolbar for control the editor.
 * 
 */
public abstract class WikiComponentToolbar extends HTMLJsContainerWidget {

	/**
	 * Shown by startProgress while a hook runs; it stays until the next setInfoMessage replaces
	 * the info bar content.
	 */
	public static final String PROGRESS_HTML = "<img src='/cydevia/ria/images/progress.gif'/>";

	public static interface CSS extends CssResource {
		String navigateRepoContainer();
	}

	protected interface CssBundle extends ClientBundle {
		@Source("WikiComponentToolbar.css")
		CSS css();
	}

	/**
	 * Hooks must call done for the toolbar to leave the progress state. Save turns a null message
	 * into the saved text; cancel and delete pass null on, so updateInfoMessage picks a text from
	 * the current flags.
	 */
	public static interface ToolbarActionCallback {
		/**
		 * Called when the processing of an action is done on the client. 
		 * @param infoMessage message to display in the toolbar info bar. Can be null.
		 */
		void done(String infoMessage);
	}

	private static CssBundle CSSB;

	/**
	 * Creates the bundle and injects its stylesheet on the first call only; all instances share it
	 * afterwards.
	 */
	public static final CSS css2() {
		if (CSSB == null) {
			CSSB = GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	protected HTMLContainer repoLinkContainer;
	protected ToolbarButton cancelButton;
	protected ToolbarButton saveButton, createButton, deleteButton;
	private JSToolbar toolbar;
	protected HTMLContainer infoBar;
	private IHTMLJsWidget content;
	private HTMLComposite composite;
	private boolean childrenAdded;

	private String pathToXMLFile;
	private boolean sourceXMLExist;
	private boolean defaultDataDisplayed;
	/**
	 * Fixed at construction from the navigation scope then; later scope changes don't update it.
	 */
	private boolean projectConfiguration;

	/**
	 * Set by dataChanged and only true with modify permission, so without permission isSaved
	 * always reports true.
	 */
	private boolean unsavedChangesExist = false;
	private boolean hasModifyPermission;

	/**
	 * initWidgets must run before checkExistingConfiguration, which touches every button and the
	 * info bar. That call also runs the overridable isEditorEmpty and enableAllInputs before any
	 * subclass constructor body, so overrides can't rely on subclass fields.
	 */
	public WikiComponentToolbar(boolean sourceXMLExist, boolean defaultDataDisplayed, boolean hasModifyPermission) {
		this.sourceXMLExist = sourceXMLExist;
		this.defaultDataDisplayed = defaultDataDisplayed;
		this.projectConfiguration = this.getProjectId() != null;
		this.hasModifyPermission = hasModifyPermission;
		initWidgets();
		checkExistingConfiguration(null);

	}

	public WikiComponentToolbar(IHTMLJsWidget content, boolean sourceXMLExist, boolean defaultDataDisplayed, boolean hasModifyPermission) {
		this(null, content, sourceXMLExist, defaultDataDisplayed, hasModifyPermission);
	}

	/**
	 * Content is registered as a child here but only added to the layout on the first render; null
	 * content also drops the bordered style there.
	 */
	public WikiComponentToolbar(IHTMLJsWidget parent, IHTMLJsWidget content, boolean sourceXMLExist, boolean defaultDataDisplayed, boolean hasModifyPermission) {
		this.sourceXMLExist = sourceXMLExist;
		this.defaultDataDisplayed = defaultDataDisplayed;
		this.projectConfiguration = this.getProjectId() != null;
		this.content = content;
		this.parent = parent;
		this.hasModifyPermission = hasModifyPermission;
		initWidgets();
		checkExistingConfiguration(null);

		registerChild(content);
	}

	private void initWidgets() {
		this.composite = new HTMLComposite();
		this.infoBar = new HTMLContainer();
		this.infoBar.setStyles("padding:10px;border-bottom:1px solid #BABABA;font-weight:bold;height:auto;");
		this.infoBar.setVisible(false);

		this.toolbar = new JSToolbar();

		this.saveButton = new ToolbarButton(Localization.getString("definition.save"), "/cydevia/ria/images/actions/save.gif", Localization.getString("definition.saveConfiguration"),
				new IJSEventHandler() {

					@Override
					public void handleEvent(Event event, Node target) {
						// The validation message is both the test and the alert text; a non-null
						// result blocks the save before any progress is shown.
						if (validateEditor() != null) {
							JSSharedUtil.alert(validateEditor());
						} else {
							startProgress();

							handleSave(new ToolbarActionCallback() {
								@Override
								public void done(String infoMessage) {
									// The flags are read as they stand when done runs, so a save
									// that created the XML is reflected only if
									// updateToolbarConfig ran before done.
									if (infoMessage == null) {
										infoMessage = Localization.getString("administration.configSaved");
									}
									checkExistingConfiguration(infoMessage);
								}
							});

						}
					}
				}, true);

		this.cancelButton = new ToolbarButton(Localization.getString("definition.cancel"), "/cydevia/ria/images/actions/cancel.gif", Localization.getString("form.workitem.button.cancel.tooltip"),
				new IJSEventHandler() {

					@Override
					public void handleEvent(Event event, Node target) {
						boolean confirm = JSSharedUtil.confirm(Localization.getString("administration.doYouWishToCancel"), true);
						if (confirm) {
							startProgress();
							handleRevert(new ToolbarActionCallback() {
								@Override
								public void done(String infoMessage) {
									checkExistingConfiguration(infoMessage);
								}
							});
						}
					}
				}, true);

		this.createButton = new ToolbarButton(Localization.getString("definition.create"), "/cydevia/ria/images/actions/edit.gif", Localization.getString("administration.createButtonTooltipProject"),
				new IJSEventHandler() {

					@Override
					public void handleEvent(Event event, Node target) {
						// Create only unlocks the editor on the client; nothing is stored until
						// save, and a later cancel recomputes the lock through
						// checkExistingConfiguration.
						enableAllInputs(true);
						createButton.setEnabled(false);
						saveButton.setEnabled(true);
						cancelButton.setEnabled(true);
					}
				}, !hasModifyPermission);

		this.deleteButton = new ToolbarButton(Localization.getString("definition.delete"), "/cydevia/ria/images/actions/delete.gif", Localization.getString("administration.deleteButtonTooltip"),
				new IJSEventHandler() {

					@Override
					public void handleEvent(Event event, Node target) {
						boolean confirm = JSSharedUtil.confirm(Localization.getString("administration.doYouWishToDelete"), true);
						if (confirm) {
							startProgress();
							handleRemoveProjectConfiguration(new ToolbarActionCallback() {
								@Override
								public void done(final String infoRemove) {
									// Removal is followed by a revert so the editor reloads; the
									// removal's message is shown and the revert's is dropped.
									handleRevert(new ToolbarActionCallback() {
										@Override
										public void done(String infoRevert) {
											checkExistingConfiguration(infoRemove);
										}
									});
								}
							});
						}
					}
				}, !hasModifyPermission);

		this.toolbar.addControl(this.createButton);
		this.toolbar.addControl(this.saveButton);
		this.toolbar.addControl(this.cancelButton);
		this.toolbar.addControl(this.deleteButton);

		this.toolbar.addControl(new ToolbarSplitter());

		// Subclasses override getOptionalControl to add one extra button after the splitter; null
		// adds nothing.
		JButton optControl = getOptionalControl();
		if (optControl != null) {
			this.toolbar.addControl(optControl);
		}

		this.repoLinkContainer = new HTMLContainer();
		this.repoLinkContainer.setCssClass(WikiComponentToolbar.css2().navigateRepoContainer());

		this.toolbar.addWidget(this.repoLinkContainer);
	}

	protected JButton getOptionalControl() {
		return null;
	}

	/**
	 * Returns null when no path is set, so render keeps whatever link HTML is already there. With
	 * project "p" and path "a.xml" it builds
	 * "/cydevia/#/project/p/repository/browser/a.xml?tab=fileContent".
	 */
	private String createLinkHTML() {
		if (this.pathToXMLFile == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer("<a href='/cydevia/#");
		String projectId = getProjectId();
		if (projectId != null)
			sb.append("/project/").append(projectId);
		sb.append("/repository/browser/");
		sb.append(pathToXMLFile);
		sb.append("?tab=fileContent' style='cursor: pointer;'>");
		sb.append(Localization.getString("administration.navigateRepoBrowser"));
		sb.append("</a>");
		return sb.toString();
	}

	/**
	 * Starts from a known state: save and cancel off via dataChanged(false), create and delete
	 * off, link hidden. With source XML, inputs follow permission, and delete is on for a project
	 * configuration or shown default data. Without XML, in a project or globally with default
	 * data, inputs lock and only create is offered. Without XML or default data globally, inputs
	 * follow permission and create and delete are hidden. E.g. project, no XML, with permission:
	 * inputs locked, create enabled.
	 */
	protected void checkExistingConfiguration(String message) {
		dataChanged(false);
		this.createButton.setEnabled(false);
		this.deleteButton.setEnabled(false);
		this.repoLinkContainer.setVisible(false);

		if (this.sourceXMLExist) {

			enableAllInputs(hasModifyPermission);

			if (this.projectConfiguration) {
				this.deleteButton.setEnabled(hasModifyPermission);
			} else {
				this.deleteButton.setEnabled(this.defaultDataDisplayed && hasModifyPermission);
			}
			this.repoLinkContainer.setVisible(true);

		} else {
			if (this.projectConfiguration) {

				enableAllInputs(false);
				this.createButton.setEnabled(hasModifyPermission);

			} else {
				if (this.defaultDataDisplayed) {

					enableAllInputs(false);
					this.createButton.setEnabled(hasModifyPermission);

				} else {
					enableAllInputs(hasModifyPermission);
					// Nothing later in this class shows them again except
					// setCreateDeleteButtonVisible.
					this.createButton.setVisible(false);
					this.deleteButton.setVisible(false);
				}
			}
		}

		updateInfoMessage(message);
	}

	protected void updateInfoMessage(String message) {
		if (message == null) {
			// No explicit message given, pick one describing the current configuration state
			if (this.projectConfiguration) {
				if (this.defaultDataDisplayed) {
					message = Localization.getString("administration.editNewProjectConfig");
				} else if (this.sourceXMLExist) {
					message = Localization.getString("administration.editProjectConfig");
				} else {
					message = Localization.getString("administration.editNonExistingProjectConfig");
				}
			} else {
				if (this.defaultDataDisplayed) {
					message = Localization.getString("administration.editNewGlobalConfig");
				} else if (this.sourceXMLExist) {
					message = Localization.getString("administration.editingExistingConfiguration");
				} else {
					message = Localization.getString("administration.editNonExistingGlobalConfig");
				}
			}
		}

		setInfoMessage(message);
	}

	/**
	 * Reads the navigation scope on each call, so links use the project at render time.
	 */
	private String getProjectId() {
		return NavigationControler.getInstance().getCurrentContext().getScope().getProjectId();
	}

	protected abstract String validateEditor();

	protected abstract boolean isEditorEmpty();

	protected abstract void handleSave(ToolbarActionCallback callback);

	protected abstract void handleRevert(ToolbarActionCallback callback);

	/**
	 * The default never calls the callback, so a subclass that shows delete must override this and
	 * call done, or the progress image stays.
	 */
	protected void handleRemoveProjectConfiguration(ToolbarActionCallback callback) {
	}

	protected void enableAllInputs(boolean enabled) {
	}

	@Override
	public void render(IHTMLJsBuilder b) {
		render(b, true);
	}

	public void renderWithoutInfoBar(IHTMLBuilder b) {
		render(b, false);
	}

	/**
	 * Children are added to the composite on the first call only; later renders reuse toolbar, info
	 * bar and content.
	 */
	private void render(IHTMLBuilder b, boolean renderInfo) {
		// Recreate link whenever rendering
		String linkHTML = this.createLinkHTML();
		if (linkHTML != null) {
			this.repoLinkContainer.setHTMLContent(linkHTML);
		}

		// The border only frames real content; with no content the layout gets a null style.
		String style = this.content == null ? null : "border:1px solid #BABABA;padding: 1px;";
		composite.setLayout(new RowLayout(true, "0", null, style));

		// renderInfo matters only on this first pass: if the first call is renderWithoutInfoBar,
		// later render calls still omit the info bar.
		if (!childrenAdded) {
			childrenAdded = true;
			RowLayout.Data layoutData = new RowLayout.Data();
			composite.addChild(this.toolbar, layoutData);
			if (renderInfo) {
				composite.addChild(this.infoBar, layoutData);
			}
			if (content != null) {
				composite.addChild(content, layoutData);
			}
		}
		this.registerChild(composite);
		composite.render(b);
	}

	private void startProgress() {
		this.infoBar.setHTMLContent(WikiComponentToolbar.PROGRESS_HTML);
		this.infoBar.setVisible(true);
	}

	/**
	 * An empty editor keeps save disabled whatever the other flags; cancel only needs a change and
	 * permission. E.g. modified=true with permission and a non-empty editor enables both and makes
	 * isSaved false.
	 */
	public void dataChanged(boolean modified) {
		// an empty editor can never be saved
		if (isEditorEmpty()) {
			saveButton.setDisabled(true);
		} else {
			saveButton.setDisabled(!modified || !hasModifyPermission);
		}

		cancelButton.setDisabled(!modified || !hasModifyPermission);

		unsavedChangesExist = modified && hasModifyPermission;
	}

	/**
	 * Only stores the flags; buttons and message change at the next checkExistingConfiguration.
	 */
	public void updateToolbarConfig(boolean sourceXMLExists, boolean defaultDataDisplayed) {
		this.sourceXMLExist = sourceXMLExists;
		this.defaultDataDisplayed = defaultDataDisplayed;
	}

	public void setPathToXMLFile(String pathToXMLFile) {
		this.pathToXMLFile = pathToXMLFile;
	}

	public void setInfoMessage(String message) {
		this.infoBar.setVisible(true);
		this.infoBar.setHTMLContent(message);
	}

	/**
	 * Only a project configuration without source XML is reported as not editable.
	 */
	public boolean isEditable() {
		if (!this.sourceXMLExist && this.projectConfiguration) {
			return false;
		}
		return true;
	}

	public void setCreateDeleteButtonVisible(boolean visible) {
		this.deleteButton.setVisible(visible);
		this.createButton.setVisible(visible);
	}

	public void setRepoLinkVisible(boolean visible) {
		this.repoLinkContainer.setVisible(visible);
	}

	public boolean isSaved() {
		return !unsavedChangesExist;
	}
}
