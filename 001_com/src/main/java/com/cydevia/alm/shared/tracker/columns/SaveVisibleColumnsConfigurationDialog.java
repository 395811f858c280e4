/*
 * Shows a dialog that saves the current visible-column layout either as a named personal
 * configuration or as the default for the scope. The constructor builds the dialog shell and an
 * RPC-aware panel, then fires a server-side load of the saved configuration names. Buttons and
 * options are created only in that load's callback. The radio handlers keep the `userConfig` flag
 * and the Save button's look in step, and the Save click reads the flag to choose a path. A named
 * save that reuses an existing name asks for confirmation first. After a named save, the merged
 * list of configurations is pushed to the `CustomizeColumnsDialog` callback.
 */
package com.cydevia.alm.shared.tracker.columns;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.ContextConfigurationEntry;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ScopeUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedInputValidation;
import com.cydevia.alm.shared.widget.composite.SharedConfirmationDialog;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.input.SharedRadioButton;
import com.cydevia.alm.shared.widget.input.SharedRadioButtonGroup;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog for saving visible columns configuration
 */
public class SaveVisibleColumnsConfigurationDialog {

    /**
     * CSS class added to the configuration name input, public so other code can locate the field.
     */
    public static final String CONFIGURATION_NAME_INPUT_STYLE = "cydevia-CustomizeColumns-SaveConfigurationDialog-ConfigurationName-Input";
    @NotNull
    public static final String PROJECT_RADIO_BUTTON_ID = "cydevia-CustomizeColumns-SaveConfigurationDialog-ProjectRadioButton-ID";
    @NotNull
    public static final String DEFAULT_RADIO_BUTTON_ID = "cydevia-CustomizeColumns-SaveConfigurationDialog-DefaultRadioButton-ID";
    @NotNull
    public static final String SAVE_BUTTON_ID = "cydevia-CustomizeColumns-SaveVisibleColumnsConfiguration-SaveButton-ID";
    @NotNull
    public static final String OPTIONS_GRID_STYLE = "cydevia-CustomizeColumns-SaveConfigurationDialog-OptionsGridCell";
    //dialog panel
    @NotNull
    private SharedDialog dialog;
    /**
     * Holds all dialog content and shows the loading or saving state while server calls run.
     */
    @NotNull
    private SharedRpcAwarePanel rpcPanel;
    //top line panel
    private SharedPanel contentPanel;

    /*
     * If "Save as" radio button is selected, check if given configuration name exists in the same scope. 
     * If there is no duplicate: save the configuration, close dialog and notify about the changed configurations.
     * If there is a configuration with same name, show additional confirmation dialog. 
     * If confirmed: overwrite existing one, close dialog and notify about the changed configurations. 
     * If "Default project configuration" radio button is selected: save the configuration, close the dialog.
     */
    private SharedInputValidation configurationNameInput;
    /**
     * Created only when save-as-default is supported, so it stays null otherwise.
     */
    @Nullable
    private SharedRadioButton defaultProjectRadioButton;
    /**
     * Created only when the configurations object reports saved configurations.
     */
    private SharedRadioButton projectRadioButton;
    /**
     * Three-row, one-column grid: row 0 holds the default option, row 1 the named option and row 2
     * the name input.
     */
    private SharedGrid optionsGrid;
    /**
     * Configurations whose location is null, filled by the load request; used for duplicate-name
     * checks and extended after a new named save.
     */
    @NotNull
    private StrictListImpl<ContextConfigurationEntry> savedConfigurations = new StrictListImpl<ContextConfigurationEntry>();
    /**
     * Configurations with a location, kept only so they can be merged back into the list handed to
     * the change callback.
     */
    @NotNull
    private StrictListImpl<ContextConfigurationEntry> savedNonContextConfigurations = new StrictListImpl<ContextConfigurationEntry>();
    /**
     * Request sent to the server; it carries the scope in and the two split configuration lists
     * back.
     */
    @NotNull
    private final LoadContextConfigurationsRequest loadRequest = new LoadContextConfigurationsRequest();
    /**
     * Context to create dialog elements
     */
    @NotNull
    private final UiContext context;
    /**
     * Component used for saving the visible columns configuration
     */
    @NotNull
    private VisibleColumnsComponent visibleColumnsComponent;
    /**
     * The scope of the configurations which should be loaded
     */
    @NotNull
    private Scope scope;
    /**
     * Handler for situation when we need to refresh configurations in the "Customize Visible Columns" dialog.
     */
    @NotNull
    private CustomizeColumnsDialog.ConfigurationsChangeCallback configChangeCallback;

    /**
     * Assigned in the load callback, so it is null until the configurations have arrived.
     */
    private SharedButton saveButton;

    /**
     * Added to the Save button when a named save is chosen but the name is invalid; it only
     * changes the look, so the click handler checks validity again.
     */
    @NotNull
    private static final String DISABLED_BUTTON_STYLE = "cydevia-ClientDialog-Button-disabled";

    /**
     * True when user configuration is selected, false when saving configuration as Default
     */
    private boolean userConfig;

    /**
     * Constructor for the dialog
     * 
     * @param context
     *            UiContext needed for widget creation
     * @param scope
     *            Scope needed for universal service call
     * @param visibleColumnsComponent
     *            component object is needed for saving configurations
     * @param configChangeCallback
     *            The object which runs change configurations handler
     */
    public SaveVisibleColumnsConfigurationDialog(@NotNull UiContext context, Scope scope, @NotNull VisibleColumnsComponent visibleColumnsComponent, @NotNull CustomizeColumnsDialog.ConfigurationsChangeCallback configChangeCallback, @NotNull CustomizeColumnsDialog.Configurations configs) {
        // The scope must be copied onto the request before the load below starts, because the
        // server side filters configurations by it.
        this.context = context;
        this.scope = scope;
        this.loadRequest.scope = scope;
        this.visibleColumnsComponent = visibleColumnsComponent;
        this.configChangeCallback = configChangeCallback;
        // The dialog and RPC panel exist before the load, so `show` can be called at once while
        // the content is still loading.
        this.dialog = this.context.create().composite().dialog()
                .title(context.localization().getString("dialog.saveVisibleColumnsConfiguration"))
                .setResizeable(false);
        this.rpcPanel = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White)
                .setStylePrimaryName("cydevia-CustomizeColumns-SaveConfigurationDialog-RpcPanel");
        loadConfigurationsAndCreateOtherComponents(configs);
    }

    /**
     * Loads the saved configurations through the universal service, which runs the request's
     * `initialize` on the server and returns the filled request. Only then are the buttons and the
     * options built. Buttons come first because the radio handlers and
     * `createPanelWithSaveOptions` may call `updateSaveButtonState`, which needs `saveButton`.
     */
    private void loadConfigurationsAndCreateOtherComponents(CustomizeColumnsDialog.Configurations configs) {
        this.context.service().universalService().initialize(loadRequest, new RPCWidgetCallback<LoadContextConfigurationsRequest>(null, this.rpcPanel, false) {

            @Override
            public void callback(LoadContextConfigurationsRequest result) {
                savedConfigurations.addAll(result.savedContextConfigurations);
                savedNonContextConfigurations.addAll(result.savedNonContextConfigurations);
                createControlButtons();
                createContentPanel(configs);
            }
        });
    }

    /**
     * Lays out the "Save as" label and the options grid side by side, top-aligned, and puts them
     * into the RPC panel. This replaces whatever the panel showed while loading.
     */
    private void createContentPanel(CustomizeColumnsDialog.Configurations configs) {
        this.contentPanel = context.create().composite().horizontalPanel()
                .setStylePrimaryName("cydevia-CustomizeColumns-SaveConfigurationDialog-ContentPanel")
                .verticalAlignment().top();

        createSaveAsLabel();
        createPanelWithSaveOptions(configs);

        rpcPanel.setContent(contentPanel);
    }

    private void createSaveAsLabel() {
        // Label text is the localized "save as" string followed by the localized colon.
        String label = context.localization().getString("dialog.saveVisibleColumnsConfiguration.label.saveAs") + (context.localization().getString("definition.colon"));
        this.contentPanel.add(context.create().simple().label(label).setStylePrimaryName("cydevia-CustomizeColumns-SaveConfigurationDialog-SaveAsLabel"));
    }

    /**
     * Fills the options grid according to the capabilities in `configs`; a grid row that is not
     * used gets a null widget. Both radio buttons share one group, so selecting one clears the
     * other. When save-as-default is unsupported, the named option is preselected. That step needs
     * `hasSavedConfigurations` to be true, because the named radio button exists only in that
     * case.
     */
    private void createPanelWithSaveOptions(@NotNull CustomizeColumnsDialog.Configurations configs) {
        this.optionsGrid = context.create().composite().grid().resize(3, 1).setStylePrimaryName(OPTIONS_GRID_STYLE);
        SharedRadioButtonGroup radioButtonGroup = context.create().input().radioButtonGroup();

        if (configs.supportSaveAsDefault) {
            createDefaultProjectRadioButton(radioButtonGroup);
            getDefaultOptionCell().setWidget(defaultProjectRadioButton);
        } else {
            getDefaultOptionCell().setWidget(null);
        }

        if (configs.hasSavedConfigurations) {
            createProjectRadioButton(radioButtonGroup);
            getUserOptionCell().setWidget(projectRadioButton);
            getConfingNameCell().setWidget(createConfigurationNameInput());
        } else {
            getUserOptionCell().setWidget(null);
            getConfingNameCell().setWidget(null);
        }

        contentPanel.add(optionsGrid);
        if (!configs.supportSaveAsDefault) {
            projectRadioButton.setValue(true);
        }
    }

    @NotNull
    private SharedGridCell getDefaultOptionCell() {
        // Grid row 0 holds the default-configuration radio button.
        return optionsGrid.getCell(0, 0);
    }

    @NotNull
    private SharedGridCell getUserOptionCell() {
        // Grid row 1 holds the named-configuration radio button.
        return optionsGrid.getCell(1, 0);
    }

    @NotNull
    private SharedGridCell getConfingNameCell() {
        // Grid row 2 holds the name label and input; it is hidden whenever the default option is
        // active.
        return optionsGrid.getCell(2, 0);
    }

    /**
     * Creates the default option, preselected, with a label chosen from the scope: project scope
     * gives the project-users text, repository scope the portal-users text, and any other scope
     * the group-users text. Its change handler clears `userConfig` and hides the name row.
     */
    private void createDefaultProjectRadioButton(@NotNull SharedRadioButtonGroup radioButtonGroup) {
        String defaultProjectLabel;
        if (ScopeUtils.isProjectScope(this.scope)) {
            defaultProjectLabel = context.localization().getString("dialog.saveVisibleColumnsConfiguration.label.defaultForAllProjectUsers");
        } else if (ScopeUtils.isRepositoryScope(this.scope)) {
            defaultProjectLabel = context.localization().getString("dialog.saveVisibleColumnsConfiguration.label.defaultForAllPortalUsers");
        } else {
            defaultProjectLabel = context.localization().getString("dialog.saveVisibleColumnsConfiguration.label.defaultForAllGroupUsers");
        }
        this.defaultProjectRadioButton = radioButtonGroup.createRadioButton().setStylePrimaryName("cydevia-CustomizeColumns-SaveConfigurationDialog-ContentPanel-RadioButton").setText(defaultProjectLabel).setValue(true)
                .addValueChangeHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        userConfig = false;
                        defaultProjectRadioButtonValueChange();
                    }
                }).ensureDebugId(DEFAULT_RADIO_BUTTON_ID);
        // Matches the preselected state, so a Save click without touching the radios saves as
        // default.
        this.userConfig = false;
    }

    private void defaultProjectRadioButtonValueChange() {
        getConfingNameCell().setVisible(false);
        updateSaveButtonState();
    }

    /**
     * Refreshes the Save button's look. In default mode it always looks enabled. In named mode it
     * looks enabled only while the name input reports a valid value. For example, an empty name in
     * named mode adds the disabled style.
     */
    private void updateSaveButtonState() {
        if (!userConfig) {
            this.saveButton.removeStyleName(DISABLED_BUTTON_STYLE);
        } else if (this.configurationNameInput.isValueValid()) {
            this.saveButton.removeStyleName(DISABLED_BUTTON_STYLE);
        } else {
            this.saveButton.addStyleName(DISABLED_BUTTON_STYLE);
        }
    }

    /**
     * Creates the named-configuration option, not preselected. Its change handler sets
     * `userConfig` and shows the name row.
     */
    private void createProjectRadioButton(@NotNull SharedRadioButtonGroup radioButtonGroup) {
        String projectLabel = context.localization().getString("dialog.saveVisibleColumnsConfiguration.label.columnsConfiguration");
        this.projectRadioButton = radioButtonGroup.createRadioButton().setText(projectLabel).setStylePrimaryName("cydevia-CustomizeColumns-SaveConfigurationDialog-ContentPanel-RadioButton");
        this.projectRadioButton.addValueChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                userConfig = true;
                projectRadioButtonValueChange();
            }
        }).ensureDebugId(PROJECT_RADIO_BUTTON_ID);
    }

    private void projectRadioButtonValueChange() {
        getConfingNameCell().setVisible(true);
        updateSaveButtonState();
        // Focus is requested once the row has been made visible, so the user can type the name
        // directly.
        this.configurationNameInput.setFocusLater();
    }

    /**
     * Builds the row with the "Name:" label and the validated text input. The input's valid-state
     * handler refreshes the Save button's look whenever validity flips.
     */
    @NotNull
    private SharedPanel createConfigurationNameInput() {
        SharedPanel panel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-CustomizeColumns-SaveConfigurationDialog-ConfigurationName-Panel");
        String labelText = context.localization().getString("dialog.saveVisibleColumnsConfiguration.label.name") + (context.localization().getString("definition.colon"));
        SharedLabel label = context.create().simple().label(labelText).setStylePrimaryName("cydevia-CustomizeColumns-SaveConfigurationDialog-ConfigurationName-Label");
        this.configurationNameInput = context.create().input().inputValidation(new StringValueValidator(false))
                .addStyleName(CONFIGURATION_NAME_INPUT_STYLE)
                .addValidStateChangeHandler(new Runnable() {
                    @Override
                    public void run() {
                        updateSaveButtonState();
                    }
                });
        panel.add(label);
        panel.add(this.configurationNameInput);
        //label size is given by its content, name input fills rest of width
        panel.setSize(configurationNameInput, "100%");
        //invisible until radio button is chosen
        getConfingNameCell().setVisible(false);
        return panel;
    }

    /**
     * Adds Save before Cancel, in that order, to the dialog's button bar.
     */
    private void createControlButtons() {
        createSaveButton();
        createCancelButton();
    }

    /**
     * Save first branches on `userConfig`. In named mode it stops silently on an invalid name.
     * Otherwise it trims the name, so "  Bugs " is checked and saved as "Bugs", and it either asks
     * to overwrite or saves at once. In default mode it saves the default configuration.
     */
    private void createSaveButton() {
        this.saveButton = this.dialog.addButton(context.localization().getString("definition.save"), false).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                if (userConfig) {
                    if (!configurationNameInput.isValueValid()) {
                        return;
                    }
                    final String configName = configurationNameInput.getValue().trim();
                    if (checkIfUserConfigurationExists(configName)) {
                        showOverwriteUserConfigurationDialog(configName);
                    } else {
                        saveUserConfigurationAndCloseDialog(configName);
                    }
                } else {
                    saveConfigurationAsDefault();
                }
            }
        });
        saveButton.ensureDebugId(SaveVisibleColumnsConfigurationDialog.SAVE_BUTTON_ID);
    }

    /**
     * The second argument to `addButton` is true here and false for Save; no click handler is
     * attached to Cancel.
     */
    private void createCancelButton() {
        this.dialog.addButton(context.localization().getString("definition.cancel"), true);
    }

    private void closeDialog() {
        this.dialog.close();
    }

    /**
     * @param configName
     * @return true if configuration with the same name already exists in this same dialog
     */
    private boolean checkIfUserConfigurationExists(@NotNull String configName) {
        for (ContextConfigurationEntry config : savedConfigurations) {
            if (StringUtils.areEqualTrimmed(configName, config.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a confirmation, relative to this dialog, whose message contains the configuration
     * name. Only the confirm action saves; the cancel button leaves the dialog open and unchanged.
     */
    private void showOverwriteUserConfigurationDialog(@NotNull final String configName) {
        SharedConfirmationDialog confirmationDialog = context.create().composite().confirmationDialog(context.localization().getString("dialog.confirmOverwriteConfigurations.areYouSureToOverwriteConfiguration", new String[]{configName}),
                new Runnable() {
                    @Override
                    public void run() {
                        saveUserConfigurationAndCloseDialog(configName);
                    }
                });
        confirmationDialog.addCancelButton(null);
        confirmationDialog.title(context.localization().getString("dialog.confirmOverwriteConfigurations"));
        confirmationDialog.show(this.dialog);
    }

    /**
     * Disables Save and shows the saving label before the server call, so a second click cannot
     * start another save while it runs. On success the callback records a new name locally, closes
     * the dialog and notifies listeners.
     */
    private void saveUserConfigurationAndCloseDialog(@NotNull final String configName) {
        this.saveButton.setEnabled(false);
        setSaveLabelOnRpcPanel();
        this.visibleColumnsComponent.saveVisibleColumnsInUserConfig(rpcPanel, scope, configName, new Runnable() {
            @Override
            public void run() {
                boolean contains = false;

                for (ContextConfigurationEntry configurationEntry : savedConfigurations) {
                    // Exact `equals` is used here. `configName` is already trimmed, so a stored
                    // name that differs only by surrounding spaces would be added again as a new
                    // entry.
                    if (configurationEntry.getName().equals(configName)) {
                        contains = true;
                    }
                }
                if (!contains) {//if contains, then overriden
                    // The new entry gets a null location, matching how the load request classifies
                    // context configurations.
                    savedConfigurations.add(new ContextConfigurationEntry(configName, null, scope));
                }

                closeDialog();
                newConfigurationAddedCallback();
            }
        });
    }

    /**
     * Builds the list the `CustomizeColumnsDialog` receives, with the located configurations first
     * and then the context ones. It is stored on the callback's `configurations` field before
     * `run` is called, so the callback reads the fresh list.
     */
    private void newConfigurationAddedCallback() {
        StrictListImpl<ContextConfigurationEntry> result = new StrictListImpl<ContextConfigurationEntry>();
        result.addAll(savedNonContextConfigurations);
        result.addAll(savedConfigurations);

        this.configChangeCallback.configurations = result.toImmutable();
        this.configChangeCallback.run();
    }

    /**
     * Saves the layout as the default for the scope and closes the dialog on success. Unlike a
     * named save, it does not notify the change callback.
     */
    private void saveConfigurationAsDefault() {
        this.saveButton.setEnabled(false);
        setSaveLabelOnRpcPanel();
        this.visibleColumnsComponent.saveVisibleColumnsInDefaultConfig(rpcPanel, scope, new Runnable() {
            @Override
            public void run() {
                closeDialog();
            }
        });
    }

    private void setSaveLabelOnRpcPanel() {
        rpcPanel.setLabel(context.localization().getString("definition.saving"));
    }

    /**
     * Server-initialized request: the client sets `scope`, and `initialize` runs on the server to
     * fill both result lists before the object returns to the client callback.
     */
    protected static class LoadContextConfigurationsRequest implements CanBeInitializedOnServer {

        public Scope scope;
        public ImmutableStrictList<ContextConfigurationEntry> savedContextConfigurations;
        public ImmutableStrictList<ContextConfigurationEntry> savedNonContextConfigurations;

        @Override
        @GwtIncompatible
        public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
            // Reads every table configuration name for the scope from the user configuration
            // obtained with a null argument. Each entry then goes to exactly one of the two lists.
            ImmutableStrictList<ContextConfigurationEntry> allConfigsFromRoot = transaction.getUserConfiguration(null).workitems().tableConfigurations(scope).getConfigurationsNames();
            StrictListImpl<ContextConfigurationEntry> contextConfigs = new StrictListImpl<ContextConfigurationEntry>();
            StrictListImpl<ContextConfigurationEntry> nonContextConfigs = new StrictListImpl<ContextConfigurationEntry>();
            for (ContextConfigurationEntry config : allConfigsFromRoot) {
                if (isContextConfig(config)) {
                    contextConfigs.add(config);
                } else {
                    nonContextConfigs.add(config);
                }
            }
            savedContextConfigurations = contextConfigs.toImmutable();
            savedNonContextConfigurations = nonContextConfigs.toImmutable();
        }

        /**
         * An entry counts as a context configuration exactly when its location is null.
         */
        private boolean isContextConfig(ContextConfigurationEntry config) {
            if (config.getLocation() == null) {
                return true;
            }
            return false;
        }
    }

    /**
     * Puts the RPC panel into the dialog and shows it positioned against the reference widget. The
     * options may still be loading at this point.
     */
    public void show(@NotNull SharedWidget<?> referenceWidget) {
        this.dialog.setContent(rpcPanel);
        this.dialog.show(referenceWidget);
    }
}
