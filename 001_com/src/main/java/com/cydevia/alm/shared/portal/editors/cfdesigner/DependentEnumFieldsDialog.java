/*
 * Builds and shows a dialog that maps each value of a source enumeration field to values of a
 * dependent enumeration field, and saves that mapping under a name. The constructors only store
 * their inputs; show builds the whole dialog and sends an initialize request through the universal
 * service. The reply goes to setupMappingPage, which fills both mapping lists and, on the first
 * load, sets the name and title. Confirming a query re-sends the same request with
 * keepUnsavedValues set. Save sends a SaveRequest through persistAndLoad, passes the returned
 * mappings to the callback and closes the dialog.
 */
package com.cydevia.alm.shared.portal.editors.cfdesigner;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.FieldMapping;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.portal.editors.cfdesigner.SourceEnumMappingComponent.SaveRequest;
import com.cydevia.alm.shared.portal.editors.cfdesigner.SourceEnumMappingComponent.SourceEnumComponentInitRequest;
import com.cydevia.alm.shared.tracker.columns.StringValueValidator;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedInputValidation;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.rpc.IRPCAwareWidget;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.shared.CustomFieldInfo;
import com.cydevia.portal.shared.EnumTypeData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DependentEnumFieldsDialog {

    @NotNull
    private UiContext context;
    private SharedDialog dialog;
    private SharedGrid mainGrid;
    @NotNull
    private Scope scope;
    @NotNull
    private Mode mode;
    private SharedRpcAwarePanel rpcAwarePanel;
    private SharedInputValidation mappingNameInput;
    private QueryComponent sourceQueryComponent;
    private QueryComponent dependentQueryComponent;
    /**
     * Shows the source enumeration values and holds the mapping being edited; it is also the
     * source of every SaveRequest.
     */
    private SourceEnumMappingComponent sourceEnumMappingComponent;
    private DependentEnumMappingComponent dependentEnumMappingComponent;
    @NotNull
    private ICallback<ImmutableStrictList<FieldMapping>> mappingsUpdatedCallback;
    private AlertComponent alertComponent;
    /**
     * When non-null, init requests set showTypeSpecific and carry this id; when null,
     * showTypeSpecific is false.
     */
    @Nullable
    private String typeId;

    /**
     * Debug ids set on the save button and the name input, so the widgets can be found by id.
     */
    public static final String SAVE_BUTTON_ID = "cydevia-DependentEnum-SaveButton";
    public static final String SAVE_CONFIGURATION_NAME_INPUT_ID = "cydevia-DependentEnum-ConfigurationNameInput";

    @NotNull
    private InputData inputData;

    /**
     * Carries both enumerations and their optional parameter values. The parameter values seed the
     * query components. dependentFieldMappingId identifies the existing mapping in EDIT and
     * READ_ONLY init requests, and it is copied into every save request.
     */
    public static class InputData {
        public EnumTypeData dependentFieldEnumData;
        @Nullable
        public String dependentFieldParameterValue = null;
        public EnumTypeData sourceFieldEnumData;
        @Nullable
        public String sourceFieldParameterValue = null;
        @Nullable
        public String dependentFieldMappingId;
    }

    /**
     * CREATE identifies the mapping by its two enumeration ids; EDIT and READ_ONLY identify it by
     * mapping id. READ_ONLY disables saving and the name input and makes the alert component
     * read-only.
     */
    public enum Mode {
        CREATE, EDIT, READ_ONLY;
    }

    /**
     * createInputData throws IllegalStateException through getEnumType if either field has no
     * enumeration type, so a bad field fails here rather than when the dialog is shown.
     */
    public DependentEnumFieldsDialog(@NotNull UiContext context, @NotNull CustomFieldInfo dependentField, @NotNull CustomFieldInfo sourceCustomFieldInfo, @NotNull Scope scope,
            @NotNull Mode mode, @NotNull ICallback<ImmutableStrictList<FieldMapping>> mappingsUpdatedCallback) {
        this(context, createInputData(dependentField, sourceCustomFieldInfo), scope, mode, mappingsUpdatedCallback);
    }

    @NotNull
    private static InputData createInputData(@NotNull CustomFieldInfo dependentField, @NotNull CustomFieldInfo sourceCustomFieldInfo) {
        InputData inputData = new InputData();

        inputData.dependentFieldEnumData = getEnumType(dependentField);
        inputData.dependentFieldMappingId = dependentField.mappingId;
        inputData.dependentFieldParameterValue = dependentField.getEnumParameterValue();

        inputData.sourceFieldEnumData = getEnumType(sourceCustomFieldInfo);
        inputData.sourceFieldParameterValue = sourceCustomFieldInfo.getEnumParameterValue();

        return inputData;
    }

    /**
     * Stores the arguments only; no widget or request exists until show is called.
     */
    public DependentEnumFieldsDialog(@NotNull UiContext context, @NotNull InputData inputData, @NotNull Scope scope, @NotNull Mode mode,
            @NotNull ICallback<ImmutableStrictList<FieldMapping>> mappingsUpdatedCallback) {
        this.context = context;
        this.inputData = inputData;
        this.scope = scope;
        this.mode = mode;
        this.mappingsUpdatedCallback = mappingsUpdatedCallback;
    }

    /**
     * Returns this for chaining. Only init requests built after the call see the value, so call it
     * before show for the first load to use it.
     */
    public DependentEnumFieldsDialog setTypeId(@Nullable String typeId) {
        this.typeId = typeId;
        return this;
    }

    /**
     * The order matters. The mapping components must exist before the save button, because its
     * handler captures sourceEnumMappingComponent when it is created. The query components must
     * exist before initDialog, because createInitRequest reads their confirmed values. The alert
     * component must exist before insertAllWidgetsIntoDialog reads its widget.
     */
    private void createDialog() {
        rpcAwarePanel = this.context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White)//
                .setStylePrimaryName("cydevia-DependentEnum-RPC");

        dialog = context.create().composite().dialog();
        dialog.setWidth(560);

        mainGrid = context.create().composite().grid().resize(3, 3);

        createMappingComponents();
        createQueryComponents();
        SharedButton saveButton = createDialogButtons();
        createMappingNameInput(saveButton);
        createAlertComponent();

        insertAllWidgetsIntoDialog();

        initDialog();// must be last

    }

    private void initDialog() {
        SourceEnumMappingComponent.SourceEnumComponentInitRequest req = createInitRequest();
        // false marks the first load: the reply sets the name and title, and performInitRequest
        // shows progress in the dialog's own panel instead of a popup.
        req.keepUnsavedValues = false;
        performInitRequest(req);
    }

    private void insertAllWidgetsIntoDialog() {
        SharedPanel verticalPanel = this.context.create().composite().verticalPanel();
        verticalPanel.add(mainGrid);
        verticalPanel.add(alertComponent.getWidget());

        rpcAwarePanel.setContent(verticalPanel);

        dialog.setContent(rpcAwarePanel);
    }

    private void createAlertComponent() {
        alertComponent = new AlertComponent(context, mode == Mode.READ_ONLY);
    }

    @NotNull
    private SharedButton createDialogButtons() {
        SharedButton saveButton = createSaveButton();

        dialog.addButton(this.context.localization().getString("definition.cancel"), true);
        return saveButton;
    }

    private void createMappingComponents() {
        // Both lists start empty and are filled from the server reply in setupMappingPage.
        dependentEnumMappingComponent = new DependentEnumMappingComponent(context, inputData.dependentFieldEnumData.getName(), new StrictListImpl<>());

        // The source component receives the dependent component so the two can work on the same
        // mapping, and it starts with an empty list and an empty mapping.
        sourceEnumMappingComponent = new SourceEnumMappingComponent(context, dependentEnumMappingComponent, new StrictListImpl<>(), new StrictMapImpl<>(), inputData.sourceFieldEnumData);

        // Row 2 holds source list, arrow image, dependent list, from left to right.
        mainGrid.getCell(2, 0).setStylePrimaryName("cydevia-DependentEnum-ListBoxCell").setWidget(sourceEnumMappingComponent.getWidget());
        mainGrid.getCell(2, 1).setWidget(context.create().simple().image("/cydevia/ria/images/leftright.png").setStylePrimaryName("cydevia-DependentEnum-LeftToRightArrow"));
        mainGrid.getCell(2, 2).setStylePrimaryName("cydevia-DependentEnum-ListBoxCell").setWidget(dependentEnumMappingComponent.getWidget());
    }

    @NotNull
    private SharedButton createSaveButton() {
        // Enabled here by mode alone; createMappingNameInput later resets it from the name's
        // validity.
        final SharedButton saveButton = dialog.addButton(context.localization().getString("definition.save"), false).setEnabled(mode != Mode.READ_ONLY);
        final Runnable clickHandler = createSaveButtonHandler(sourceEnumMappingComponent);
        //@formatter:off
        saveButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Disabled before the request starts, so repeated clicks do not send more saves
                // while one is running.
                saveButton.setEnabled(false);
                clickHandler.run();
            }
        }).ensureDebugId(SAVE_BUTTON_ID);
        //@formatter:on

        return saveButton;
    }

    private void createMappingNameInput(@NotNull SharedButton saveButton) {
        SharedGrid grid = context.create().composite().grid().resize(1, 2);
        SharedLabel label = context.create().simple().label(context.localization().getString("definition.name") + context.localization().getString("definition.colon"))
                .setStylePrimaryName("cydevia-DependentEnum-MappingNameLabel");
        grid.getCell(0, 0).setWidget(label);
        // In READ_ONLY mode the input is disabled, so the name can't be changed.
        mappingNameInput = context.create().input().inputValidation(new StringValueValidator(false)).setEnabled(mode != Mode.READ_ONLY)
                .ensureDebugId(SAVE_CONFIGURATION_NAME_INPUT_ID);
        // Keeps the save button tied to both the name's validity and the mode while the user
        // types.
        mappingNameInput.addValidStateChangeHandler(new Runnable() {

            @Override
            public void run() {
                saveButton.setEnabled(mappingNameInput.isValueValid() && mode != Mode.READ_ONLY);
            }
        });
        mappingNameInput.setChangeHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                updateDialogTitle();
            }
        });
        // Initial state, taken before setupMappingPage fills in the name; later changes come
        // through the valid-state handler.
        saveButton.setEnabled(mappingNameInput.isValueValid());
        grid.getCell(0, 1).setStylePrimaryName("cydevia-DependentEnum-MappingNameInputCell").setWidget(mappingNameInput);
        mainGrid.getCell(0, 0).setStylePrimaryName("cydevia-DependentEnum-QueryComponent-MainGrid-VerticalSpace").setWidget(grid);
    }

    /**
     * The current name is passed as the argument of the localized title, so the title follows each
     * change to the name.
     */
    private void updateDialogTitle() {
        dialog.title(context.localization().getString("dialog.enumerationMapping.title", new String[] { mappingNameInput.getValue() }));
    }

    /**
     * Both query components share one action. It rebuilds the request with keepUnsavedValues true,
     * so the current mapping is sent back to the server and the name the user typed is not
     * overwritten.
     */
    private void createQueryComponents() {
        //@formatter:off
        final Runnable clickAction = new Runnable() {
            @Override
            public void run() {
                SourceEnumComponentInitRequest req = createInitRequest();
                req.keepUnsavedValues = true;
                performInitRequest(req);
            }
        };
        //@formatter:on

        final String sourceQueryValue = inputData.sourceFieldParameterValue;
        final String dependentQueryValue = inputData.dependentFieldParameterValue;
        //@formatter:off
        EnumTypeData sourceEnumType = inputData.sourceFieldEnumData;
        sourceQueryComponent = new QueryComponent(context, clickAction, sourceEnumType.getParameterName()); 
        getSourceQueryComponentCell().setWidget(sourceQueryComponent.getWidget());
        sourceQueryComponent.setParameterValue(sourceQueryValue);
        // The query row for an enumeration is shown only when that enumeration has a parameter.
        sourceQueryComponent.setVisible(sourceEnumType.hasParameter());

        EnumTypeData dependentEnumType = inputData.dependentFieldEnumData;
        dependentQueryComponent = new QueryComponent(context, clickAction, dependentEnumType.getParameterName()); 
        getDependentQueryComponentCell().setWidget(dependentQueryComponent.getWidget());
        dependentQueryComponent.setParameterValue(dependentQueryValue);
        dependentQueryComponent.setVisible(dependentEnumType.hasParameter());
        //@formatter:on

        getDependentQueryMiddleCell().setWidget(null);
    }

    @NotNull
    private SharedGridCell getDependentQueryComponentCell() {
        return mainGrid.getCell(1, 2);
    }

    @NotNull
    private SharedGridCell getDependentQueryMiddleCell() {
        return mainGrid.getCell(1, 1);
    }

    @NotNull
    private SharedGridCell getSourceQueryComponentCell() {
        return mainGrid.getCell(1, 0);
    }

    /**
     * Reloads after a query change show a loading popup. The first load blocks the dialog's own
     * panel. Both replies go to setupMappingPage.
     */
    private void performInitRequest(@NotNull SourceEnumComponentInitRequest req) {
        @NotNull
        IRPCAwareWidget rpcPanel = req.keepUnsavedValues ? createRpcPopup() : rpcAwarePanel;

        context.service().universalService()
                .initialize(
                        req,
                        new RPCWidgetCallback<SourceEnumComponentInitRequest>(null, rpcPanel, true) {

                            @Override
                            public void callback(SourceEnumComponentInitRequest result) {
                                setupMappingPage(result);
                            }

                        });
    }

    @NotNull
    private SharedRpcPopupPanel createRpcPopup() {
        return context.create().composite().rpcPopupPanel(context.localization().getString("wiki.form.progress.label.loading"));
    }

    /**
     * Only confirmed query values are sent, so text typed but not confirmed has no effect. On the
     * first call the source component still holds the empty map it was constructed with.
     */
    @NotNull
    private SourceEnumComponentInitRequest createInitRequest() {
        SourceEnumComponentInitRequest req = new SourceEnumMappingComponent.SourceEnumComponentInitRequest();

        req.sourceQuery = sourceQueryComponent.getConfirmedQueryValue();
        req.dependentQuery = dependentQueryComponent.getConfirmedQueryValue();
        // EDIT and READ_ONLY load the stored mapping by id. CREATE has no mapping yet, so it sends
        // the two enumeration ids instead.
        if (mode != Mode.CREATE) {
            req.mappingId = inputData.dependentFieldMappingId;
        } else { //CREATE
            EnumTypeData sourceEnumType = inputData.sourceFieldEnumData;
            EnumTypeData dependentEnumType = inputData.dependentFieldEnumData;
            req.sourceEnumId = sourceEnumType.getId();
            req.dependentEnumId = dependentEnumType.getId();
        }
        req.scope = scope;
        if (sourceEnumMappingComponent != null) {
            req.mapping = sourceEnumMappingComponent.getMapping();
        }
        req.showTypeSpecific = typeId != null;
        req.typeId = typeId;
        return req;
    }

    @NotNull
    private static EnumTypeData getEnumType(@NotNull CustomFieldInfo data) {
        EnumTypeData enumType = data.getEnumType();
        if (enumType == null) {
            throw new IllegalStateException("Enumeration Id: " + data.id + ", type:" + data.type + " is not valid (probably does not exist).");
        }
        return enumType;
    }

    /**
     * Runs after every init request. Both lists are refilled each time, but the name and title are
     * set only on the first load.
     */
    private void setupMappingPage(@NotNull SourceEnumComponentInitRequest result) {

        dependentEnumMappingComponent.update(result.dependentListItems);
        sourceEnumMappingComponent.update(result.sourceListItems, ObjectUtils.notNull(result.mapping));

        String mappingName = "";
        // A non-null fieldMapping means the server found an existing mapping; otherwise a fresh,
        // unused name is generated.
        if (result.fieldMapping != null) {//is editing
            setupIfDifferentScopeOrReadOnly(result, dependentEnumMappingComponent);
            mappingName = result.fieldMapping.getName();
        } else {//is creating
            mappingName = createMappingName(result);
        }

        if (!result.keepUnsavedValues) {//only on initial load, not when rebuilding after a query change
            mappingNameInput.setValue(mappingName);
            updateDialogTitle();
        }
    }

    /**
     * Disables the dependent component when the stored mapping's scope differs from the dialog's
     * scope, or when the mode is READ_ONLY. The global-scope message appears only when the scope
     * differs.
     */
    private void setupIfDifferentScopeOrReadOnly(@NotNull SourceEnumComponentInitRequest result, @NotNull DependentEnumMappingComponent dependentEnumMappingComponent) {
        boolean sameScope = ObjectUtils.areEqual(scope, result.fieldMapping.getScope());
        // if not same or under lying field is readOnly.
        if (!sameScope || mode == Mode.READ_ONLY) {
            if (!sameScope) {//is global
                alertComponent.showGlobalMessage();
            }
            dependentEnumMappingComponent.setEnabled(false);
        }
    }

    /**
     * Adds a counter until the name is unused. Example: if "A -> B" and "A -> B (1)" are both
     * taken, the first check moves to i=1, which is also taken, then i=2 gives "A -> B (2)", which
     * is returned.
     */
    @NotNull
    private String createMappingName(SourceEnumComponentInitRequest result) {
        String sourceEnumName = inputData.sourceFieldEnumData.getName();
        String dependentEnumName = inputData.dependentFieldEnumData.getName();
        String newNameOriginal = sourceEnumName + " -> " + dependentEnumName;
        String newName = newNameOriginal;
        int i = 1;
        while (result.usedMappingNames.contains(newName)) {
            newName = newNameOriginal + " (" + i + ")";
            i++;
        }
        return newName;
    }

    /**
     * Builds the request when the button is clicked, not when the handler is created, so it
     * captures the current name and mapping. On success the server's mappings go to the caller
     * before the dialog closes.
     */
    @NotNull
    private Runnable createSaveButtonHandler(@NotNull final SourceEnumMappingComponent sourceEnumMappingComponent) {
        //@formatter:off
        return new Runnable() {
            @Override
            public void run() {
                SaveRequest saveRequest = createSaveRequest(sourceEnumMappingComponent);

                rpcAwarePanel.setLabel(context.localization().getString("wiki.form.progress.label.saving"));
                context.service().universalService()
                    .persistAndLoad(saveRequest, new RPCExtendedCallback<SaveRequest>(null, rpcAwarePanel, true) {

                        @Override
                        public void callback(SaveRequest result) {
                            fireMappingsUpdatedCallback(result.mappings);
                            dialog.close();
                        }

                    });
            }

            @NotNull
            private SaveRequest createSaveRequest(final SourceEnumMappingComponent sourceEnumMappingComponent) {
                SaveRequest saveRequest = sourceEnumMappingComponent.createSaveRequest();
                // true for both EDIT and READ_ONLY.
                saveRequest.editMode = mode != Mode.CREATE;
                saveRequest.name = mappingNameInput.getValue();
                // Copied in every mode; in CREATE it is whatever the dependent field carried,
                // possibly null.
                saveRequest.mappingId = inputData.dependentFieldMappingId;
                saveRequest.scope = scope;
                // Only a new mapping sends the two enumeration types; an existing one is found by
                // mappingId.
                if (mode == Mode.CREATE) {
                    saveRequest.fromType = inputData.sourceFieldEnumData.getType();
                    saveRequest.toType = inputData.dependentFieldEnumData.getType();
                }
                return saveRequest;
            }
        };
        //@formatter:on
    }

    /**
     * Passes on the list returned by persistAndLoad, not anything held locally.
     */
    private void fireMappingsUpdatedCallback(@NotNull ImmutableStrictList<FieldMapping> mappings) {
        mappingsUpdatedCallback.callback(mappings);
    }

    /**
     * Each call builds a new dialog and sends a new initialize request. Returns what
     * SharedDialog.show returns.
     */
    @NotNull
    public SharedDialog show(@Nullable SharedWidget referenceWidget) {
        createDialog();
        return dialog.show(referenceWidget);
    }
}
