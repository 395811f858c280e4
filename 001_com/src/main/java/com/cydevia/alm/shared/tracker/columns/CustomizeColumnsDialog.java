/*
 * Builds the customize-columns dialog: an available list and a visible list joined by a dual list
 * box, a field options grid, and Apply, Cancel, Reset and optional Save As and Manage buttons.
 * Nothing is built until show() is called. The dialog and buttons appear first, and the available
 * columns arrive through an asynchronous service call on a callback tied to the panel wrapping the
 * content. When that call returns, the grid, the visible columns component and the dual list box
 * are created in that order, because each later step uses the earlier ones. Apply and Save As
 * ignore clicks until the visible columns component exists. The caller receives results through
 * the callbacks in ActionCallbacks.
 */
package com.cydevia.alm.shared.tracker.columns;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.ContextConfigurationEntry;
import com.cydevia.alm.shared.api.config.internal.VisibleColumn;
import com.cydevia.alm.shared.api.config.internal.VisibleSortedColumn;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.columns.AvailableColumnsComponent.AvailableColumnListBoxItem;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelStyle;
import com.cydevia.alm.shared.widget.input.SharedSearchComponent;
import com.cydevia.alm.shared.widget.listbox.ListBoxItemTransformer;
import com.cydevia.alm.shared.widget.listbox.SharedDualListBox;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomizeColumnsDialog {
    public final static String APPLY_BUTTON_ID = "cydevia-CustomizeColumns-ApplyButton-ID";
    public final static String CUSTOM_FIELD_ID_BUTTON_ID = "cydevia-CustomizeColumns-AddCustomFieldIdButton-ID";
    public final static String AVAILABLE_LIST_BOX_ID = "cydevia-CustomizeColumns-AvailableListBoxID";
    public final static String VISIBLE_LIST_BOX_ID = "cydevia-CustomizeColumns-VisibleListBoxID";
    public final static String SAVE_AS_BUTTON_ID = "cydevia-CustomizeColumns-SaveAsButton-ID";

    /**
     * Null until show() calls createDialog.
     */
    private SharedDialog dialog;

    private SharedPanel content;

    private SharedRpcAwarePanel rpcPanel;

    private SharedDualListBox<AvailableColumnListBoxItem, VisibleColumnListBoxItem> dualListBox;
    private FieldOptionsGrid fieldOptionsGrid;

    @NotNull
    private final UiContext context;
    @NotNull
    private final Scope currentScope;

    /**
     * Null until the available-columns request completes; button handlers test it to detect that
     * state.
     */
    private VisibleColumnsComponent visibleColumnsComponent;

    /**
     * The caller's list of currently visible columns; its labels are set up from the loaded
     * available columns.
     */
    @NotNull
    private StrictListImpl<VisibleColumnItem> visibleItems;

    @NotNull
    private ActionCallbacks actionCallbacks;

    @NotNull
    private Configurations configs;

    private SharedButton applyButton;
    /**
     * Stays null unless hasSavedConfigurations or supportSaveAsDefault is set, and is passed as
     * null to VisibleColumnsComponent in that case.
     */
    @Nullable
    private SharedButton saveAsButton;

    /**
     * Converts items in both directions when the dual list box moves them between the available
     * list (left) and the visible list (right).
     */
    private class AvailableVisibleItemTransformer
            implements ListBoxItemTransformer<AvailableColumnListBoxItem, VisibleColumnListBoxItem> {

        @NotNull
        @Override
        public VisibleColumnListBoxItem leftToRight(@NotNull final AvailableColumnListBoxItem left) {
            // An editable visible item is created only when the dialog is not read-only and the id
            // is not disabled. For example, with readOnlyItems false and "status" in
            // disabledColumns, moving "status" right yields a read-only item.
            if (!configs.readOnlyItems && !configs.disabledColumns.contains(left.getId())) {
                return visibleColumnsComponent.createVisibleColumnItem(left.getId(), left.getLabel()).//
                        setTooltip(left.getTooltip()).//
                        addOptionalLabels(left.getOptionalLabels());
            } else {
                return visibleColumnsComponent.createReadOnlyVisibleColumnItem(left.getId(), left.getLabel()).//
                        setTooltip(left.getTooltip()).//
                        addOptionalLabels(left.getOptionalLabels());
            }
        }

        @NotNull
        @Override
        public AvailableColumnListBoxItem rightToLeft(@NotNull final VisibleColumnListBoxItem right) {
            // Copies id, label, tooltip and optional labels back into a plain available item, so
            // nothing from the visible item's editing state carries over.
            return new AvailableColumnListBoxItem(right.getId(), right.getLabel()). //
                    setTooltip(right.getTooltip()). //
                    addOptionalLabels(right.getOptionalLabels());
        }

        /**
         * Disabled columns cannot be moved back, so once they are visible they stay in the visible
         * list.
         */
        @Override
        public boolean canBeMovedFromRightToLeft(@NotNull final VisibleColumnListBoxItem right) {
            return !configs.disabledColumns.contains(right.getId());
        }
    }

    /**
     * The Apply handler passes this object to VisibleColumnsComponent.initializeApplyCallback just
     * before calling run, so run sees whatever that call leaves in these fields.
     */
    public abstract static class ApplyCallback implements Runnable {
        public ImmutableStrictList<VisibleColumn> columns;
        public ImmutableStrictList<VisibleSortedColumn> sortedColumns;
    }

    public abstract static class ResetCallback implements Runnable {
    }

    /**
     * Passed to the Save As and Manage dialogs, which receive it as the place to report
     * configuration changes.
     */
    public abstract static class ConfigurationsChangeCallback implements Runnable {
        public ImmutableStrictList<ContextConfigurationEntry> configurations;
    }

    public static class ActionCallbacks {
        public ApplyCallback applyCallback;
        public ResetCallback resetCallback;
        public ConfigurationsChangeCallback configurationsChangeCallback;
    }

    /**
     * Caller-supplied flags that choose which buttons exist and how moved items are built. For
     * example, hasSavedConfigurations false with supportSaveAsDefault true gives Save As but no
     * Manage.
     */
    public static class Configurations {
        @Nullable
        public String prototypeName;
        public boolean hasSavedConfigurations = false;
        public boolean supportSaveAsDefault = false;
        public boolean readOnlyItems = false;
        @NotNull
        public List<String> disabledColumns = new ArrayList<String>();
    }

    /**
     * Only stores its arguments; widgets and the service request are created by show().
     */
    public CustomizeColumnsDialog(
            @NotNull final UiContext context,
            @NotNull final Scope currentScope,
            @NotNull final StrictListImpl<VisibleColumnItem> visibleItems,
            @NotNull final Configurations configs,
            @NotNull final ActionCallbacks actionCallbacks) {
        this.context = context;
        this.currentScope = currentScope;
        this.visibleItems = visibleItems;
        this.configs = configs;
        this.actionCallbacks = actionCallbacks;
    }

    private void createDialog() {
        this.dialog =
            context.create().composite().dialog().//
                    title(context.localization().getString("dialog.customizeVisibleColumns")).
                    addStyleName("cydevia-CustomizeColumns").setWidth(750);

        this.content =
            context.create().composite().horizontalPanel().verticalAlignment().top().//
                    setStylePrimaryName("cydevia-CustomizeColumns-Content");

        // The RPC-aware panel must be set as the dialog content before the request in
        // initializeDataAndOtherWidgets is started with it.
        createRpcPanel();
        createControlButtons();

        // Buttons already exist at this point, so their references can be handed to
        // VisibleColumnsComponent when the data arrives.
        initializeDataAndOtherWidgets();
    }

    private void createRpcPanel() {
        this.rpcPanel =
            context.create().composite().rpcAwarePanel().setPanelStyle(SharedRpcAwarePanelStyle.Normal).//
                    setContent(content).//
                    setStylePrimaryName("cydevia-CustomizeColumns-RpcPanel").//
                    setPanelBackground(SharedRpcAwarePanelBackground.White);
        this.dialog.setContent(rpcPanel);
    }

    private void initializeDataAndOtherWidgets() {
        final AvailableColumnsComponent availableColumnsComponent =
            new AvailableColumnsComponent(currentScope, configs.prototypeName);
        // The callback is bound to rpcPanel, which wraps the content panel that later receives the
        // dual list box.
        context.service().universalService().initialize(availableColumnsComponent,
            new RPCWidgetCallback<AvailableColumnsComponent>(null, rpcPanel, false) {
                @Override
                public void callback(final AvailableColumnsComponent result) {
                    // The order is required: the grid is passed into VisibleColumnsComponent, and
                    // that component's list box is used when building the dual list box.
                    createFieldOptionsGrid();
                    setupVisibleColumnsLabelsAndRemoveThemFromAvailableColumns(result);
                    createVisibleColumnsComponent();
                    createDualListBoxAndVisibleColumnComponent(result);
                }
            });
    }

    private void
            setupVisibleColumnsLabelsAndRemoveThemFromAvailableColumns(
                    @NotNull final AvailableColumnsComponent availableColumnsComponent) {
        // Items already visible are removed from the available list, so a column never appears on
        // both sides; the visible items get their labels from the loaded data.
        availableColumnsComponent.removeItemsFromAvailableAndSetupVisibleItemsLabels(visibleItems);
    }

    private void
            createDualListBoxAndVisibleColumnComponent(
                    @NotNull final AvailableColumnsComponent availableColumnsComponent) {
        // The left side is the loaded available columns, the right side is the visible columns
        // list, and moves between them go through AvailableVisibleItemTransformer.
        this.dualListBox =
            context.create().listBox().dual(//
                availableColumnsComponent.getUiProxy(context), //
                visibleColumnsComponent.getListBox(), //
                new AvailableVisibleItemTransformer());

        this.dualListBox.addWidgetToLeftColumnBottom(createCustomFieldButton(availableColumnsComponent));

        // The options grid sits under the visible list, where the selected column's editor is
        // shown.
        this.dualListBox.addWitgetToRightColumnBottom(fieldOptionsGrid.getWidget());

        setupVisibleListBoxLabel();
        setupAvailableListBoxLabelAndFilter(availableColumnsComponent.getSearchComponent(context));

        content.add(dualListBox);
    }

    /**
     * Creates only the labelled, styled button without a click handler, so other callers can reuse
     * its look and attach their own behaviour.
     */
    @NotNull
    public static SharedButton createCustomFieldButton(@NotNull final UiContext context) {
        return context.create().button().
        plain().//
                setLabel(context.localization().getString("dialog.customizeVisibleColumns.label.addCustomFieldId")).//
                setStylePrimaryName("cydevia-CustomizeColumns-AddCustomFieldIdButton");
    }

    private SharedButton createCustomFieldButton(@NotNull final AvailableColumnsComponent availableColumnsComponent) {
        // Each click creates a new CustomFieldDialog over the current visible and available
        // components and passes on the read-only flag, so added fields follow the same read-only
        // rule.
        final SharedButton customFieldButton = createCustomFieldButton(context).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                CustomFieldDialog cfDialog = new CustomFieldDialog(context, visibleColumnsComponent, availableColumnsComponent);
                cfDialog.setReadOnlyItems(configs.readOnlyItems);
                cfDialog.show(getWidget());
            }
        });
        customFieldButton.ensureDebugId(CUSTOM_FIELD_ID_BUTTON_ID);
        return customFieldButton;
    }

    private void createVisibleColumnsComponent() {
        // applyButton and saveAsButton are created before the data loads, so they are already set
        // here, although saveAsButton may be null.
        this.visibleColumnsComponent = new VisibleColumnsComponent(context, fieldOptionsGrid, visibleItems, configs.disabledColumns,
            applyButton, saveAsButton);
    }

    private void setupVisibleListBoxLabel() {
        final SharedLabel visibleLabel =
            context.create().simple().//
                    label(context.localization().getString("dialog.customizeVisibleColumns.label.visibleColumns")//
                            + context.localization().getString("definition.colon"));
        dualListBox.getRightColumnTopCell().setWidget(visibleLabel);
    }

    private void setupAvailableListBoxLabelAndFilter(@NotNull final SharedSearchComponent searchComponent) {
        final SharedLabel availableLabel =
            context.create().simple().label(
                context.localization().getString("dialog.customizeVisibleColumns.label.availableColumns")
                        + context.localization().getString("definition.colon"));
        dualListBox.getLeftColumnTopCell().setWidget(availableLabel);
        dualListBox.addWidgetAboveLeftListBox(searchComponent);
    }

    private void createFieldOptionsGrid() {
        this.fieldOptionsGrid = new FieldOptionsGrid(context, true);
    }

    /**
     * Apply and Cancel come first, then a 30-wide separator, then Reset and the optional
     * configuration buttons.
     */
    private void createControlButtons() {
        createApplyButton();
        createCancelButton();
        this.dialog.addButtonSeparator(30);
        createResetButton();
        if (configs.hasSavedConfigurations || configs.supportSaveAsDefault) {
            createSaveAsButton();
        }
        // Manage appears only when saved configurations exist; supportSaveAsDefault alone is not
        // enough.
        if (configs.hasSavedConfigurations) {
            createManageButton();
        }
    }

    private void createApplyButton() {
        this.applyButton = dialog.addButton(context.localization().getString("dialog.customizeVisibleColumns.button.apply"), true).//
                addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        // Clicks that arrive before the available columns have loaded do nothing.
                        if (visibleColumnsComponent == null) {
                            return;
                        }
                        // The callback is filled from the current visible list before run, so the
                        // caller receives the columns as they are at click time.
                        visibleColumnsComponent.initializeApplyCallback(actionCallbacks.applyCallback);
                        actionCallbacks.applyCallback.run();
                    }
                }).ensureDebugId(APPLY_BUTTON_ID);
    }

    private void createCancelButton() {
        dialog.addButton(context.localization().getString("definition.cancel"), true);
    }

    private void createResetButton() {
        dialog.addButton(context.localization().getString("dialog.customizeVisibleColumns.button.reset"), true).//
                addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        // Reset does not depend on the loaded data, so it works even while the
                        // request is still pending.
                        actionCallbacks.resetCallback.run();
                    }

                });
    }

    private void createSaveAsButton() {
        saveAsButton = dialog.addButton(context.localization().getString("dialog.customizeVisibleColumns.button.saveAs"), false).//
                addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        // Same guard as Apply: the save dialog needs the visible columns
                        // component, which exists only after loading.
                        if (visibleColumnsComponent == null) {
                            return;
                        }
                        createAndShowSaveDialog();
                    }
                }).ensureDebugId(SAVE_AS_BUTTON_ID);
    }

    private void createAndShowSaveDialog() {
        // The save dialog gets the shared configs and the configurations-change callback, and is
        // shown relative to this dialog.
        new SaveVisibleColumnsConfigurationDialog(context, currentScope, visibleColumnsComponent,
            actionCallbacks.configurationsChangeCallback, configs).show(getWidget());
    }

    private void createManageButton() {
        dialog.addButton(context.localization().getString("dialog.customizeVisibleColumns.button.manage"), false).//
                addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        createAndShowManageDialog();
                    }
                });
    }

    private void createAndShowManageDialog() {
        new ManageVisibleColumnsConfigurationsDialog(context, currentScope, actionCallbacks.configurationsChangeCallback).show(this.dialog);
    }

    /**
     * Creates the dialog and shows it.
     */
    public SharedDialog show() {
        // Every call builds a new dialog and issues a new available-columns request; the returned
        // value is whatever dialog.show returns.
        createDialog();
        return dialog.show(null);
    }

    /**
     * Returns null if show() has not been called yet.
     */
    public SharedWidget<?> getWidget() {
        return dialog;
    }

}
