/*
 * Builds and shows the dialog in which a user picks the fields that a document's work item layout
 * displays. show creates the dialog shell, the RPC-aware panel around the content and the control
 * buttons, then asks the universal service to initialize an AvailableFieldsComponent. Only when
 * that callback arrives are the VisibleFieldsComponent and the dual list box created, so
 * visibleFieldsComponent stays null until then. The left list holds available fields and the right
 * list the visible ones, and a transformer converts items as they move between them. The
 * set-as-personal and reset buttons save or clear the visible fields, then either offer to save
 * pending document changes or refresh the view.
 */
package com.cydevia.alm.shared.dle.sidebar.wi;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.dle.sidebar.wi.AvailableFieldsComponent.FieldListBoxItem;
import com.cydevia.alm.shared.tracker.columns.CustomizeColumnsDialog;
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
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleFieldConfigurationDialog {
    @NotNull
    private UiContext context;
    private SharedDialog dialog;
    private SharedPanel content;
    /**
     * Assigned in createRpcPanel and handed to the RPC callback in initializeDataAndOtherWidgets.
     */
    @Nullable
    private SharedRpcAwarePanel rpcPanel;
    @NotNull
    private DocumentReference documentReference;
    /**
     * Null until the service callback builds it; storeRenderingLayoutData and the personal and
     * reset handlers rely on it.
     */
    private VisibleFieldsComponent visibleFieldsComponent;
    private SharedDualListBox<FieldListBoxItem, VisibleFieldListBoxItem> dualListBox;
    /**
     * Only created when onlyDefaultConfig is false.
     */
    @Nullable
    private SharedButton setAsPersonalButton;
    private SharedButton setAsDefaultButton;
    private AvailableFieldsComponent availableFielsComponent;
    @NotNull
    private DleModel dleModel;
    @NotNull
    private PropertiesPanelProvider panelProvider;
    /**
     * Created only when onlyDefaultConfig is false. It starts disabled, is passed to
     * VisibleFieldsComponent, and anchors the save prompt in checkAndShowSaveDialog.
     */
    private SharedButton resetButton;

    /**
     * Ids passed to ensureDebugId; AVAILABLE_FIELDS_BOX_ID is also applied to the available list
     * box by AvailableFieldsComponent.
     */
    public static final String AVAILABLE_FIELDS_BOX_ID = "cydevia-DleFieldConfigurationDialog-AvailableListBoxID";
    public static final String VISIBLE_FIELDS_BOX_ID = "cydevia-DleFieldConfigurationDialog-VisibleListBoxID";
    public static final String SET_AS_PERSONAL_BUTTON_ID = "cydevia-DleFieldConfigurationDialog-OkButtonID";
    public static final String SET_AS_DEFAULT_BUTTON_ID = "cydevia-DleFieldConfigurationDialog-SetAsDefaultButtonID";
    public static final String RESET_BUTTON_ID = "cydevia-DleFieldConfigurationDialog-ResetButtonID";

    /**
     * The value -2 marks the heading layout; it is forwarded to AvailableFieldsComponent and flips
     * the last argument of LayoutFieldOptionsGrid.
     */
    private int layoutIndex;
    /**
     * When true, the dialog edits only the default: the personal and reset buttons are left out,
     * and editing requires manage permission.
     */
    private boolean onlyDefaultConfig;
    /**
     * Run by the set-as-default button; it may stay null, in which case clicking does nothing.
     */
    private Runnable defaultCallback;
    private WorkItemLayout layout;

    public DleFieldConfigurationDialog(@NotNull UiContext context, @NotNull DleModel dleModel,
                                       @NotNull WorkItemLayout layout, @NotNull PropertiesPanelProvider panelProvider, int layoutIndex,
                                       boolean onlyDefaultConfig) {
        this.context = context;
        this.dleModel = dleModel;
        this.layout = layout;
        this.layoutIndex = layoutIndex;
        this.onlyDefaultConfig = onlyDefaultConfig;
        this.documentReference = dleModel.getDocumentReference();
        this.panelProvider = panelProvider;
    }

    /**
     * Builds a new dialog on each call; the field lists are filled in later by the service
     * callback.
     */
    public SharedDialog show() {
        createDialog();
        return dialog.show(null);
    }

    /**
     * Order matters here: createRpcPanel needs both dialog and content, and the buttons must exist
     * before the service callback hands resetButton to VisibleFieldsComponent.
     */
    private void createDialog() {
        dialog = context.create().composite().dialog()
                .title(context.localization().getString("dialog.selectfields.selectFields"))
                .addStyleName("cydevia-DleFieldConfigurationDialog").setWidth(750).setHeight(630);
        content = context.create().composite().verticalPanel().verticalAlignment().top();
        content.setStylePrimaryName("cydevia-CustomizeColumns-Content");
        createRpcPanel();
        createControlButtons();
        initializeDataAndOtherWidgets();
    }

    @NotNull
    private SharedButton createCustomFieldButton(@NotNull final AvailableFieldsComponent availableColumnsComponent) {
        SharedButton customFieldButton = CustomizeColumnsDialog.createCustomFieldButton(context).
                addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        new CustomFieldDialog(context, visibleFieldsComponent, availableColumnsComponent)
                                .show(dialog);
                    }
                });
        // Enabled when the user can manage the document or personal configuration is allowed. Only
        // onlyDefaultConfig true combined with no manage permission disables it.
        customFieldButton.setEnabled(dleModel.getPermissions().canManageDocument() || !onlyDefaultConfig);
        return customFieldButton;
    }

    private void initializeDataAndOtherWidgets() {
        // The component goes to the universal service with only the document reference and layout
        // index set; the callback receives the initialized instance, whose field list is then
        // shown.
        availableFielsComponent = new AvailableFieldsComponent(documentReference, layoutIndex);
        context.service().universalService().initialize(availableFielsComponent,
                new RPCWidgetCallback<AvailableFieldsComponent>(null, rpcPanel, false) {
                    @Override
                    public void callback(AvailableFieldsComponent result) {
                        createDualListBoxAndVisibleFieldsComponent(result);
                    }
                });
    }

    private void createDualListBoxAndVisibleFieldsComponent(@NotNull AvailableFieldsComponent availableFieldsComponent) {
        // The last argument is false only for the heading layout, -2.
        LayoutFieldOptionsGrid grid = new LayoutFieldOptionsGrid(context, false, layoutIndex != -2);
        // resetButton is null here when onlyDefaultConfig is true.
        visibleFieldsComponent = new VisibleFieldsComponent(dleModel, grid, availableFieldsComponent, resetButton,
                layout, onlyDefaultConfig);
        dualListBox = context.create().listBox().
                <FieldListBoxItem, VisibleFieldListBoxItem>dual(availableFieldsComponent.getUiProxy(context),
                        visibleFieldsComponent.getUiProxy(context),
                        new ListBoxItemTransformer<FieldListBoxItem, VisibleFieldListBoxItem>() {
                            @Override
                            public @NotNull VisibleFieldListBoxItem leftToRight(@NotNull FieldListBoxItem left) {
                                // Only id, label and isEnum carry over. Each item moved right gets
                                // a handler that notifies visibleFieldsComponent, which is
                                // assigned just above, before any move can happen.
                                VisibleFieldListBoxItem visibleFieldListBoxItem = new VisibleFieldListBoxItem(left.getId(), left.getLabel(), left.isEnum);
                                visibleFieldListBoxItem.setChangeHandler(new Runnable() {
                                    @Override
                                    public void run() {
                                        visibleFieldsComponent.itemsChanged();

                                    }
                                });
                                return visibleFieldListBoxItem;
                            }

                            @Override
                            public @NotNull FieldListBoxItem rightToLeft(@NotNull VisibleFieldListBoxItem right) {
                                // Moving back creates a fresh available item from id, label and
                                // isEnum only, so tooltip and optional labels are not restored.
                                FieldListBoxItem fieldListBoxItem = new FieldListBoxItem(right.getId(), right.getLabel(), right.isEnum);
                                return fieldListBoxItem;
                            }

                            @Override
                            public boolean canBeMovedFromRightToLeft(@NotNull VisibleFieldListBoxItem right) {
                                // Every visible field may be moved back.
                                return true;
                            }
                        });

        dualListBox.addWitgetToRightColumnBottom(grid.getWidget());
        dualListBox.addWidgetToLeftColumnBottom(createCustomFieldButton(availableFieldsComponent));
        // getSearchComponent also guarantees that the available list box exists, though getUiProxy
        // above has already built it.
        setupAvailableListBoxLabelAndFilter(availableFieldsComponent.getSearchComponent(context));
        String label = layout.getLabel();
        String iconUrl = layout.getIconUrl().toEncodedAbsoluteUrl(context.baseUrl());
        // The labels go through escapeText because htmlLabel renders the localized string as HTML;
        // the two fragments fill the message's two placeholders.
        String typeHtml = "<img src=\"" + iconUrl + "\">" + escapeText(label);
        String documentHtml = "<img src=\"/cydevia/ria/images/details/document.png\">"
                + escapeText(dleModel.getDocumentItem().getLabel());

        // Same permission rule as the custom field button.
        dualListBox.setEnabled(
                dleModel.getPermissions().canManageDocument() || !onlyDefaultConfig);
        content.add(context.create().simple().htmlLabel(
                context.localization().getString("dialog.selectfields.customizeForType",
                        new String[]{typeHtml, documentHtml})).
                setStylePrimaryName("cydevia-DleFieldConfiguration-SubTitle"));
        content.add(dualListBox);
    }

    @NotNull
    private String escapeText(@NotNull String text) {
        // Adds the label through the builder's text() so it is inserted as text rather than as
        // markup.
        HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor()
                .gwt();
        builder.text(text);
        return builder.toString();
    }

    private void setupAvailableListBoxLabelAndFilter(@NotNull SharedSearchComponent searchComponent) {
        SharedLabel availableLabel = context.create().simple().label(
                context.localization().getString("dialog.selectfields.availableFields") + context
                        .localization().getString("definition.colon"));
        dualListBox.getLeftColumnTopCell().setWidget(availableLabel);
        dualListBox.addWidgetAboveLeftListBox(searchComponent);
    }

    private void createRpcPanel() {
        // content must already exist because it becomes the panel's content, and dialog must exist
        // because the panel is set on it.
        rpcPanel = context.create().composite().rpcAwarePanel()
                .setPanelStyle(SharedRpcAwarePanelStyle.Normal)
                .setContent(content).setStylePrimaryName("cydevia-CustomizeColumns-RpcPanel")
                .setPanelBackground(SharedRpcAwarePanelBackground.White);
        this.dialog.setContent(rpcPanel);
    }

    private void createControlButtons() {
        // Not offered when permissions report derived; when offered, it is enabled only for users
        // who can manage the document.
        if (!dleModel.getPermissions().isDerived()) {
            createSetAsDefaultButton();
        }
        // Personal and reset buttons exist only outside default-only mode. Since only their
        // handlers call checkAndShowSaveDialog, resetButton is non-null whenever that method runs.
        if (!onlyDefaultConfig) {
            createSetAsPersonalButton();
        }
        createCancelButton();
        if (!onlyDefaultConfig) {
            createResetButton();
        }
    }

    private void createSetAsDefaultButton() {
        setAsDefaultButton = dialog
                .addButton(context.localization().getString("dialog.selectfields.button.setAsDefault"), true)
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // defaultCallback is read at click time, so setDefaultCallback may be
                        // called after the dialog has been shown.
                        if (defaultCallback != null) {
                            defaultCallback.run();
                        }
                    }
                }).ensureDebugId(SET_AS_DEFAULT_BUTTON_ID);
        boolean canManage = dleModel.getPermissions().canManageDocument();
        setAsDefaultButton.setTitle(canManage ?
                context.localization().getString("dialog.selectfields.button.setAsDefault.tooltip") :
                context.localization().getString("dialog.selectfields.button.setAsDefault.tooltip.cannotManage"));
        setAsDefaultButton.setEnabled(canManage);
    }

    private void createSetAsPersonalButton() {
        setAsPersonalButton = dialog.addButton(
                context.localization().getString("dialog.selectfields.button.setAsPersonal"), true).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Saving is asynchronous; the panel provider learns of the new field list, and the
                // save check runs only once the saved items come back.
                visibleFieldsComponent.saveUIData(new ICallback<ImmutableStrictList<VisibleFieldListBoxItem>>() {

                    @Override
                    public void callback(ImmutableStrictList<VisibleFieldListBoxItem> result) {
                        panelProvider.fieldsChanged(result.toArrayList());
                        checkAndShowSaveDialog();
                    }
                });
            }
        }).ensureDebugId(SET_AS_PERSONAL_BUTTON_ID);
        setAsPersonalButton.setTitle(context.localization().getString("dialog.selectfields.button.setAsPersonal.tooltip"));
    }

    private void createResetButton() {
        dialog.addButtonSeparator(40);
        // Starts disabled; the button is handed to VisibleFieldsComponent when the lists are
        // built.
        resetButton = dialog.addButton(context.localization().getString("dialog.selectfields.reset"), true).
                addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        visibleFieldsComponent.clearUiData(new Runnable() {
                            @Override
                            public void run() {
                                checkAndShowSaveDialog();
                            }
                        });
                    }
                }).setEnabled(false).ensureDebugId(RESET_BUTTON_ID);
        resetButton.setTitle(context.localization().getString("dialog.selectfields.button.reset.tooltip"));
    }

    private void checkAndShowSaveDialog() {
        // If there are unsaved document changes, the user is offered a dialog whose confirmation
        // saves the whole model; otherwise the view is just refreshed.
        if (dleModel.getNavigationHelper().getComponentWithChanges().areThereChangesForSave()) {
            new DleSaveDocumentFieldsDialog(context, new Runnable() {
                @Override
                public void run() {
                    dleModel.save();
                }
            }, null).show(resetButton);
        } else {
            dleModel.getNavigationHelper().refresh();
        }
    }

    private void createCancelButton() {
        // Cancel gets no click handler here.
        dialog.addButton(context.localization().getString("definition.cancel"), true).setTitle(
                context.localization().getString("dialog.selectfields.button.cancel.tooltip"));
    }

    /**
     * Null until show has been called.
     */
    public SharedWidget<?> getWidget() {
        return dialog;
    }

    public void setDefaultCallback(@Nullable Runnable defaultCallback) {
        this.defaultCallback = defaultCallback;
    }

    /**
     * Delegates to the visible component, so it may be called only after the available fields have
     * loaded.
     */
    public void storeRenderingLayoutData(@NotNull JSModuleRenderingLayout data) {
        visibleFieldsComponent.storeRenderingLayoutData(data);
    }
}
