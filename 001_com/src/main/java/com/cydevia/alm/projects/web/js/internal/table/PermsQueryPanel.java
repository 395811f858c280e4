/*
 * Toolbar panel above the permissions table, working in one of two modes set by the constructor's
 * filter argument. With a filter, it shows Save, Cancel and a role filter, and installs a table
 * listener that copies the table query into the filter and keeps Save and Cancel enabled only
 * while there are unsaved changes. Without a filter, it shows a custom-set menu whose items each
 * open a new CreateCustomSetDialog. Saving runs confirmAndSave, a confirm dialog, then save3,
 * which posts the changed permissions, resets the table's changes and re-runs the search. setTable
 * must be called before saving, because the save path uses the table without a null check.
 */
package com.cydevia.alm.projects.web.js.internal.table;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPComponentComboFilter;
import com.cydevia.alm.ui.client.model.IPermsService;
import com.cydevia.alm.ui.client.model.IPermsServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.widgets.ConfirmDialog;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.querypanel.SimpleQueryPanel;
import com.cydevia.portal.js.widgets.ProgressWindow;
import com.cydevia.portal.shared.JSPerm;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarPopupButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarSplitter;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("restriction")
public class PermsQueryPanel extends SimpleQueryPanel {

	/**
	 * One service proxy is shared by this panel and by every dialog opened from its menu.
	 */
	@NotNull
	private final IPermsServiceAsync			service						= (IPermsServiceAsync) CydeviaRPCRB
																					.setTo(GWT.create(IPermsService.class));

	private ToolbarButton						saveButton;
	private ToolbarButton						cancelButton;
	private @NotNull IHTMLJsWidget				splitter1;
	private QPComponentComboFilter				filter;
	private @NotNull IHTMLJsWidget				splitter2;
	private @NotNull ToolbarButton				collapseAllButton;
	private @NotNull ToolbarButton				expandAllButton;
	private ToolbarPopupButton					addCustomSetMenu;

	private PermsTable							table;
	private ProgressWindow						progressWindow;

	public PermsQueryPanel(@Nullable QPComponentComboFilter filter) {
		super(null);

		// The inherited search button is unregistered because renderSearchButton is overridden to
		// render the collapse and expand buttons instead.
		unRegisterChild(this.searchButton);

		this.filter = filter;

		registerChild(this.filter);
		if (this.filter != null) {

			// Save and Cancel exist only in filter mode; a null saveButton is how later methods
			// detect the no-filter mode.
			this.saveButton = new ToolbarButton(Localization.getString("definition.save"), "/cydevia/ria/images/actions/save.gif", "", new IJSEventHandler() { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						@Override
						public void handleEvent(Event event, Node target) {
							save();
						}
					}, true);
			registerChild(this.saveButton);

			this.cancelButton = new ToolbarButton(Localization.getString("definition.cancel"), "/cydevia/ria/images/actions/cancel.gif", "", new IJSEventHandler() { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
						@Override
						public void handleEvent(Event event, Node target) {
							cancel();
						}
					}, true);
			registerChild(this.cancelButton);
		}

		// splitter1 is rendered in both modes, while splitter2 is rendered only in filter mode.
		this.splitter1 = new ToolbarSplitter();
		registerChild(this.splitter1);

		this.splitter2 = new ToolbarSplitter();
		registerChild(this.splitter2);

		this.collapseAllButton = new ToolbarButton(Localization.getString("definition.collapseAll"), null, null, new IJSEventHandler() { //$NON-NLS-1$
					@Override
					public void handleEvent(Event event, Node target) {
						expandAll(false);
					}
				}, false);
		registerChild(this.collapseAllButton);

		this.expandAllButton = new ToolbarButton(Localization.getString("definition.expandAll"), null, null, new IJSEventHandler() { //$NON-NLS-1$
					@Override
					public void handleEvent(Event event, Node target) {
						expandAll(true);
					}
				}, false);
		registerChild(this.expandAllButton);

		// The custom-set menu exists only without a filter, so it never appears together with Save
		// and Cancel.
		if (this.filter == null) {
			this.addCustomSetMenu = new ToolbarPopupButton(Localization.getString("permissions.customSet"), "/cydevia/ria/images/actions/create_artifact.png", null, null, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			createCustomSetMenuItems();
			registerChild(this.addCustomSetMenu);
		}

	}

	@Override
	public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
		super.setParameters(context, subPath, parameters);
		// The permission check runs again on every setParameters call. A false result disables
		// both the drop-down and the button action, and this class never re-enables them.
		if (this.addCustomSetMenu != null) {
			this.service.canModifyPerms(this.scope, NavigationControler.getInstance().getCurrentUser().getId(), new RPCCallback<Boolean>() {
						@Override
						public void callback(Boolean result) {
							if (result.equals(Boolean.FALSE)) {
								PermsQueryPanel.this.addCustomSetMenu.setDisabledMenu(true);
								PermsQueryPanel.this.addCustomSetMenu.setDisabledAction(true);
							}
						}

					});
		}
	}

	/**
	 * Six prototypes are offered; of these, only WorkItem, TestRun and Plan get a table link hint
	 * in the dialog.
	 */
	private void createCustomSetMenuItems() {
		final List<IContextMenuItem> customSetPrototypes = new ArrayList<IContextMenuItem>();
		customSetPrototypes.add(createCustomSetMenuItem(Localization.getString("permissions.work_items.label"), "WorkItem")); //$NON-NLS-1$ //$NON-NLS-2$
		customSetPrototypes.add(createCustomSetMenuItem(Localization.getString("permissions.documents.label"), "Module")); //$NON-NLS-1$ //$NON-NLS-2$
		customSetPrototypes.add(createCustomSetMenuItem(Localization.getString("permissions.richPages.label"), "RichPage")); //$NON-NLS-1$ //$NON-NLS-2$
		customSetPrototypes.add(createCustomSetMenuItem(Localization.getString("permissions.wiki_pages.label"), "WikiPage")); //$NON-NLS-1$ //$NON-NLS-2$
		customSetPrototypes.add(createCustomSetMenuItem(Localization.getString("permissions.plans.label"), "Plan")); //$NON-NLS-1$ //$NON-NLS-2$
		customSetPrototypes.add(createCustomSetMenuItem(Localization.getString("permissions.test_runs.label"), "TestRun")); //$NON-NLS-1$ //$NON-NLS-2$

		this.addCustomSetMenu.setItems(customSetPrototypes);
	}

	@NotNull
	private IContextMenuItem createCustomSetMenuItem(@NotNull String prototypeLabel, @NotNull String prototype) {
		return new ContextMenuItem(prototypeLabel, null, null, addCustomSetHandler(prototypeLabel, prototype));
	}

	@NotNull
	private IJSEventHandler addCustomSetHandler(@NotNull final String prototypeLabel, @NotNull final String prototype) {
		return new IJSEventHandler() {
			@Override
			public void handleEvent(Event event, Node target) {
				// Each click builds a new dialog. If setTable has not been called yet, a null
				// table is passed and the dialog skips the refresh after saving.
				CreateCustomSetDialog diag = new CreateCustomSetDialog(ClientUiContext.getInstance(), PermsQueryPanel.this.scope, prototypeLabel, prototype);
				diag.setTable(PermsQueryPanel.this.table);
				diag.setPermsService(PermsQueryPanel.this.service);
				diag.show(null);
			}
		};
	}

	/**
	 * The listener is installed only in filter mode; the no-filter mode leaves the table's
	 * listener free for CreateCustomSetDialog to use temporarily.
	 */
	public void setTable(@NotNull PermsTable table) {
		this.table = table;
		if (this.filter != null) {
			this.table.setQueryChangedListener(new IQueryChangedListener() {
				@Override
				public void queryChanged() {
					// Copies each query change into the filter's URL hash parameter, which
					// constructQuery returns.
					PermsQueryPanel.this.filter.setURLHashParam(PermsQueryPanel.this.table.getActualQuery());
				}

				@Override
				public void tableDataChanged() {
					updateSaveButtonState();
				}
			});
		}
	}

	/**
	 * Save and Cancel share one enabled state, which follows whether the table has unsaved
	 * changes.
	 */
	private void updateSaveButtonState() {
		if (this.saveButton != null) {
			boolean enabled = this.table.areThereUnsavedChanges();
			this.saveButton.setEnabled(enabled);
			this.cancelButton.setEnabled(enabled);
		}
	}

	@Override
	protected void renderSearchComponents(@NotNull IHTMLJsBuilder builder) {
		if (this.saveButton != null) {
			builder.appendElementStart("td", getSearchButtonClass(), null, null); //$NON-NLS-1$
			this.saveButton.render(builder);
			builder.appendElementEnd("td"); //$NON-NLS-1$
			builder.appendElementStart("td", getSearchButtonClass(), null, null); //$NON-NLS-1$
			this.cancelButton.render(builder);
			builder.appendElementEnd("td"); //$NON-NLS-1$
		}

		if (this.addCustomSetMenu != null) {
			builder.appendElementStart("td", getSearchButtonClass(), null, null); //$NON-NLS-1$
			this.addCustomSetMenu.render(builder);
			builder.appendElementEnd("td"); //$NON-NLS-1$
		}

		builder.appendElementStart("td", getSearchButtonClass(), null, null); //$NON-NLS-1$
		this.splitter1.render(builder);
		builder.appendElementEnd("td"); //$NON-NLS-1$

		if (this.filter != null) {
			renderTextCell(builder, Localization.getString("definition.role") + Localization.getString("definition.colon") + " "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			renderQPComponent(builder, this.filter);
		} else {
			super.renderSearchComponents(builder);
		}
	}

	@NotNull
	public String constructQuery() {
		// Returns an empty string in no-filter mode.
		return this.filter != null ? this.filter.getURLHashParam() : ""; //$NON-NLS-1$
	}

	@Override
	protected void renderSearchButton(@NotNull IHTMLJsBuilder builder) {
		if (this.filter != null) {
			builder.appendElementStart("td", getSearchButtonClass(), null, null); //$NON-NLS-1$
			this.splitter2.render(builder);
			builder.appendElementEnd("td"); //$NON-NLS-1$
		}

		builder.appendElementStart("td", getSearchButtonClass(), null, null); //$NON-NLS-1$
		this.collapseAllButton.render(builder);
		builder.appendElementEnd("td"); //$NON-NLS-1$

		builder.appendElementStart("td", getSearchButtonClass(), null, null); //$NON-NLS-1$
		this.expandAllButton.render(builder);
		builder.appendElementEnd("td"); //$NON-NLS-1$

	}

	@Nullable
	@Override
	protected String getSearchButtonLabel() {
		return null;
	}

	@NotNull
	private String getConfirmSaveMessage(int size) {
		return Localization.getString("form.message.save.confirm", Integer.toString(size)); //$NON-NLS-1$
	}

	private void save() {
		confirmAndSave();
	}

	private void confirmAndSave() {
		final Map<String, Map<String, Object>> changedValues = this.table.getChangedValues();
		// Counts changed permission keys. With zero changes nothing happens and no dialog opens;
		// with 3 changes the confirm message receives "3".
		int size = changedValues.keySet().size();
		if (size > 0) {
			ConfirmDialog.confirm(Localization.getString("form.message.save.confirm.title"), getConfirmSaveMessage(size), Localization.getString("form.message.save.confirm.button"), "formSaveDialog", new IJSCallback() { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						@Override
						public void callBack() {
							save3(changedValues);
						}
					});
		}
	}

	/**
	 * The progress window starts before the call. Both callbacks return early if the panel is no
	 * longer registered with its parents, so a detached panel is never updated. On success, the
	 * changes are reset and the search re-runs; on error, only the progress window is closed.
	 */
	protected void save3(@NotNull Map<String, Map<String, Object>> changedValues) {
		startProgressWindow();
		RPCCallback saveCallback = new RPCRegisteredCallback<ArrayList<JSPerm>>() {
			@Override
			public void callback(ArrayList<JSPerm> data) {
				if (!PermsQueryPanel.this.isRegisteredWithParents()) {
					return;
				}
				PermsQueryPanel.this.progressWindow.stopProgress(Localization.getString("definition.saved")); //$NON-NLS-1$
				PermsQueryPanel.this.table.resetChangedValues();
				PermsQueryPanel.this.fireSearchCallback();
			}

			@Override
			public boolean handleError(Throwable caught) {
				if (!PermsQueryPanel.this.isRegisteredWithParents()) {
					return false;
				}
				PermsQueryPanel.this.progressWindow.close();
				return false;
			}
		};
		executeSave(changedValues, saveCallback);
	}

	private void executeSave(@NotNull Map<String, Map<String, Object>> changedValues, @NotNull RPCCallback saveCallback) {
		ArrayList<JSPerm> perms = getPreparedPermissions(changedValues);
		this.service.save(this.scope, perms, saveCallback);
	}

	/**
	 * Each map entry, a key plus its map of changed values, becomes one JSPerm, in the map's
	 * iteration order.
	 */
	private ArrayList<JSPerm> getPreparedPermissions(@NotNull Map<String, Map<String, Object>> changedValues) {
		ArrayList<JSPerm> perms = new ArrayList<JSPerm>(changedValues.size());
		for (Map.Entry<String, Map<String, Object>> e : changedValues.entrySet()) {
			perms.add(new JSPerm(e.getKey(), e.getValue()));
		}
		return perms;
	}

	/**
	 * The window is created and registered only on the first save, then reused.
	 */
	private void startProgressWindow() {
		if (this.progressWindow == null) {
			this.progressWindow = new ProgressWindow();
			registerChild(this.progressWindow);
		}
		this.progressWindow.startProgress();

	}

	private void expandAll(boolean expand) {
		if (this.table != null) {
			this.table.expandAll(expand);
		}
	}

	private void cancel() {
		// Cancel re-runs the search through fireSearchCallback; it does not reset the table's
		// changed values itself.
		fireSearchCallback();
	}

	@Override
	public boolean checkDiscardChanges() {
		// With no table there is nothing to lose, so discarding is allowed.
		return this.table != null ? this.table.checkDiscardChanges() : true;
	}

	@Override
	public boolean areThereUnsavedChanges() {
		return this.table != null ? this.table.areThereUnsavedChanges() : false;
	}
}
