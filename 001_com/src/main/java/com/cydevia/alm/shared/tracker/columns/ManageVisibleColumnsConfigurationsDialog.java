/*
 * Lets a user reorder and delete their saved visible-column configurations for one scope. show
 * builds the dialog and an RPC-aware panel, then asks the server for the configuration names:
 * entries without a location fill a reorderable list box, and located entries are held aside. The
 * up, down and remove buttons change only the list box on the client. Save sends the remaining
 * names in list order to the server, which reorders the stored configurations and deletes those
 * not named. After a successful save, the held-aside entries plus the remaining list entries are
 * handed to the change callback, which is then run.
 */
package com.cydevia.alm.shared.tracker.columns;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.ContextConfigurationEntry;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelStyle;
import com.cydevia.alm.shared.widget.listbox.ListBoxItem;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ManageVisibleColumnsConfigurationsDialog {
	
	/**
	 * Debug ids set through ensureDebugId, so the list box and buttons can be found by id.
	 */
	public static final String CONFIGURATIONS_LIST_BOX_ID = "cydevia-ManageVisibleColumnsConfigurations-ConfigurationsListBoxID";
	public static final String LIST_BOX_UP_BUTTON_ID = "cydevia-ManageVisibleColumnsConfigurations-ListBoxUpButtonID";
	public static final String LIST_BOX_DOWN_BUTTON_ID = "cydevia-ManageVisibleColumnsConfigurations-ListBoxDownButtonID";
	public static final String LIST_BOX_REMOVE_BUTTON_ID = "cydevia-ManageVisibleColumnsConfigurations-ListBoxRemoveButtonID";
	public static final String CONFIGURATIONS_DIALOG_SAVE_BUTTON_ID = "cydevia-ManageVisibleColumnsConfigurations-SaveButtonID";

	public ManageVisibleColumnsConfigurationsDialog(@NotNull final UiContext context, @NotNull final Scope currentScope, @NotNull final CustomizeColumnsDialog.ConfigurationsChangeCallback configChangeCallback) {
		this.context = context;
		this.currentScope = currentScope;
		this.configChangeCallback = configChangeCallback;
	}

	/**
	 * Runs on every show, so each opening starts from fresh widgets and reloads the list from the
	 * server. The dialog and content panel must exist before createRpcPanel, which wraps the
	 * content and installs the panel as the dialog's content.
	 */
	private void createDialog() {
		dialog = context.create().composite().dialog()
				.title(context.localization().getString("dialog.manageVisibleColumnsConfigurations"))
				.setWidth(400);

		content = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-CustomizeColumns-ManageVisibleColumnsConfigurationsDialog-ContentPanel");

		createRpcPanel();
		initializeWidgets();
	}

	/**
	 * Returns at once; the list box, the editing buttons and the Save and Cancel buttons appear
	 * only when the load request's callback runs.
	 */
	public SharedDialog show(@Nullable SharedWidget<?> referenceWidget) {
		createDialog();
		return dialog.show(referenceWidget);
	}

	private void createRpcPanel() {
		rpcPanel = context.create().composite().rpcAwarePanel()
				.setPanelStyle(SharedRpcAwarePanelStyle.Normal)
				.setContent(content)
				.setStylePrimaryName("cydevia-CustomizeColumns-ManageVisibleColumnsConfigurationsDialog-RpcPanel")
				.setPanelBackground(SharedRpcAwarePanelBackground.White);
		dialog.setContent(rpcPanel);
	}

	private void initializeWidgets() {
		LoadConfigurationsNamesRequest request = new LoadConfigurationsNamesRequest();
		request.scope = currentScope;

		// The callback is tied to rpcPanel. listBox, grid and the control buttons are created only
		// inside it, so none of the handlers that use listBox exist before listBox is set.
		context.service().universalService().initialize(request, new RPCWidgetCallback<LoadConfigurationsNamesRequest>(null, rpcPanel, false) {
			@Override
			public void callback(LoadConfigurationsNamesRequest result) {
				// configs holds the located entries from the server and later receives the edited
				// list entries in initConfigurationChangeCallback.
				configs = result.configurations;
				listBox = (SharedListBox<ConfigurationListBoxItem>) context.create().listBox().plain().setEnabledKeyItemMovement(true)
						.addStyleName("cydevia-CustomizeColumns-ManageVisibleColumnsConfigurationsDialog-ListBox").ensureDebugId(CONFIGURATIONS_LIST_BOX_ID);
				listBox.setItems(result.listBoxConfigurations);
				content.add(listBox);
				initializeButtons();
				createControlButtons();
			}
		});
	}

	private void initializeButtons() {
		// One row of four cells: a styled empty spacer at column 0, then the up, down and remove
		// buttons at columns 1 to 3.
		grid = context.create().composite().grid().resize(1, 4).setStylePrimaryName("cydevia-CustomizeColumns-ManageVisibleColumnsConfigurationsDialog-Grid");

		// Called only to style the spacer cell; its return value is unused.
		getEmptyCell();

		SharedButton buttonUp = context.create().button().plain().setIcon("/cydevia/ria/images/treetable/ascending.gif").setStylePrimaryName("cydevia-CustomizeColumns-ManageVisibleColumnsConfigurationsDialog-Button")
				.ensureDebugId(LIST_BOX_UP_BUTTON_ID).addClickHandler(new SharedEventHandler() {
					@Override
					public void handle(@Nullable SharedEvent event) {
						listBox.moveSelectedUp();
					}
				});
		getUpButtonCell().setWidget(buttonUp);

		SharedButton buttonDown = context.create().button().plain().setIcon("/cydevia/ria/images/treetable/descending.gif").setStylePrimaryName("cydevia-CustomizeColumns-ManageVisibleColumnsConfigurationsDialog-Button")
				.ensureDebugId(LIST_BOX_DOWN_BUTTON_ID).addClickHandler(new SharedEventHandler() {
					@Override
					public void handle(@Nullable SharedEvent event) {
						listBox.moveSelectedDown();
					}
				});
		getDownButtonCell().setWidget(buttonDown);

		SharedButton buttonRemove = context.create().button().plain().setLabel(context.localization().getString("dialog.manageVisibleColumnsConfigurations.button.remove")).setStylePrimaryName("cydevia-CustomizeColumns-ManageVisibleColumnsConfigurationsDialog-Button")
				.ensureDebugId(LIST_BOX_REMOVE_BUTTON_ID).addClickHandler(new SharedEventHandler() {
					@Override
					public void handle(@Nullable SharedEvent event) {
						// Remove does nothing when no item is selected. It changes only the list
						// box; nothing is deleted on the server until Save.
						final ConfigurationListBoxItem selectedItem = listBox.getSelectedItem();
						if (selectedItem != null) {
							listBox.removeItem(selectedItem);
						}
					}
				});
		getRemoveButtonCell().setWidget(buttonRemove);

		content.add(grid);
	}

	@NotNull
	private SharedGridCell getEmptyCell() {
		return grid.getCell(0, 0).setStylePrimaryName("cydevia-CustomizeColumns-ManageVisibleColumnsConfigurationsDialog-EmptyCell");
	}

	@NotNull
	private SharedGridCell getUpButtonCell() {
		return grid.getCell(0, 1);
	}

	@NotNull
	private SharedGridCell getDownButtonCell() {
		return grid.getCell(0, 2);
	}

	@NotNull
	private SharedGridCell getRemoveButtonCell() {
		return grid.getCell(0, 3);
	}

	private void createControlButtons() {
		createSaveButton();
		createCancelButton();
	}

	private void createCancelButton() {
		dialog.addButton(context.localization().getString("definition.cancel"), true).addClickHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
			}
		});
	}

	private void createSaveButton() {
		// Enabled only if the list held at least one item when the button was built; removing
		// every item afterwards does not disable it.
		final SharedButton saveButton = dialog.addButton(context.localization().getString("definition.save"), true).ensureDebugId(CONFIGURATIONS_DIALOG_SAVE_BUTTON_ID);

		saveButton.addClickHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				SaveConfigurationsNamesRequest request = new SaveConfigurationsNamesRequest();
				request.scope = currentScope;
				request.configurations = listBox.getItems();
				// The button is disabled before the request is sent, so further clicks have no
				// effect while it is pending, and the panel shows a saving label meanwhile.
				saveButton.setEnabled(false);
				setSaveLabelOnRpcPanel();

				context.service().universalService().persist(request, new RPCExtendedCallback<SaveConfigurationsNamesRequest>(null, rpcPanel, false) {
					@Override
					public void callback(SaveConfigurationsNamesRequest result) {
						// The callback receives the combined list only after the server save has
						// succeeded.
						dialog.close();
						initConfigurationChangeCallback();
					}
				});
			}
		}).setEnabled(listBox.getItems().size() != 0);
	}

	private void setSaveLabelOnRpcPanel() {
		rpcPanel.setLabel(context.localization().getString("definition.saving"));
	}

	/**
	 * Appends the list entries, in list order, after the located entries already in configs; for
	 * example, located A plus list items C and B gives A, C, B. This changes configs, which is the
	 * list taken from the load result.
	 */
	private void initConfigurationChangeCallback() {
		for (final ConfigurationListBoxItem configuration : listBox.getItems()) {
			configs.add(configuration.configurationEntry);
		}

		configChangeCallback.configurations = configs.toImmutable();
		configChangeCallback.run();
	}

	private @NotNull Scope currentScope;

	/**
	 * Wraps one configuration entry for display in the list box; the label is built on the first
	 * getUiProxy call and reused after that.
	 */
	public static class ConfigurationListBoxItem implements ListBoxItem {
		/**
		 * Creates an item with no entry; only the public constructor sets configurationEntry.
		 */
		private ConfigurationListBoxItem() {
			super();
		}

		public ConfigurationListBoxItem(@NotNull ContextConfigurationEntry configurationEntry) {
			this.configurationEntry = configurationEntry;
		}

		@Override
		@NotNull
		public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
			if (item == null) {
				item = context.create().simple().label(configurationEntry.getName());
			}
			return item;
		}

		/**
		 * Transient, so the cached label is left out when the item is serialized and is built
		 * again on the next getUiProxy call.
		 */
		private transient SharedLabel item;
		private ContextConfigurationEntry configurationEntry;

		public @NotNull String getLabel() {
			return configurationEntry.getName();
		}
	}

	private SharedDialog dialog;
	private SharedPanel content;
	private SharedRpcAwarePanel rpcPanel;
	SharedListBox<ConfigurationListBoxItem> listBox;
	SharedGrid grid;
	private @NotNull CustomizeColumnsDialog.ConfigurationsChangeCallback configChangeCallback;
	private @NotNull UiContext context;

	private StrictListImpl<ContextConfigurationEntry> configs;

	/**
	 * Filled on the server inside a read-only transaction and returned to the client with both
	 * lists populated.
	 */
	protected static class LoadConfigurationsNamesRequest implements CanBeInitializedOnServer {
		public Scope scope;
		public StrictListImpl<ContextConfigurationEntry> configurations = new StrictListImpl<ContextConfigurationEntry>();
		public StrictListImpl<ConfigurationListBoxItem> listBoxConfigurations = new StrictListImpl<ConfigurationListBoxItem>();

		@Override
		@GwtIncompatible
		public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
			// Only entries without a location are listed for editing; the others are kept aside
			for (ContextConfigurationEntry configurationEntry : transaction.getUserConfiguration(null).workitems().tableConfigurations(scope).getConfigurationsNames()) {
				if (configurationEntry.getLocation() == null) {
					listBoxConfigurations.add(new ConfigurationListBoxItem(configurationEntry));
				} else {
					this.configurations.add(configurationEntry);
				}
			}
		}
	}

	/**
	 * Runs on the server in a write transaction with the list the client ended up with.
	 */
	protected static class SaveConfigurationsNamesRequest implements CanBePersistedOnServer {
		public Scope scope;
		public ImmutableStrictList<ConfigurationListBoxItem> configurations;

		@Override
		@GwtIncompatible
		public void persist(@NotNull InternalWriteTransaction transaction) {
			// Only names are passed to the store, in list-box order, so the stored order follows
			// the arrangement the user made in the dialog.
			StrictListImpl<String> configurationsNames = new StrictListImpl<String>();
			for (ConfigurationListBoxItem configuration : configurations) {
				configurationsNames.add(configuration.configurationEntry.getName());
			}

			transaction.updateUserConfiguration(null).workitems().tableConfigurations(scope).reorderByListAndDeleteConfigsNotInList(configurationsNames.toImmutable());
		}
	}
}
