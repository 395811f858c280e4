/*
 * Shows a dialog for defining a new test parameter with a name field, a type combo and an "insert
 * to library" checkbox, then hands the name to an InsertParameterHandler. showParameterDialog
 * builds the dialog, the RPC-aware panel and the Add and Cancel buttons, and only then calls
 * createEditors, because the name validator needs the Add button, which starts disabled. The
 * checkbox is enabled after an asynchronous permission check. Its initial state comes from a
 * per-project list of project ids kept in the UI data. Clicking Add disables both buttons and
 * saves the checkbox state. If the box is ticked it persists the name to the project library
 * first, and the handler is called and the dialog closed only after that succeeds.
 */
package com.cydevia.alm.shared.rt.contextactions.testparameters;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.input.WidgetWithValue;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.tracker.web.js.internal.editors.testparameters.ParameterDefinitionDataSource;
import com.cydevia.alm.tracker.web.js.internal.editors.testparameters.ParameterNameValidator;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateTestParameterForm {
    /**
     * UI-data key of the list of project ids whose library checkbox was last left ticked.
     */
    private static final String TEST_PARAM_KEY = "addTestParamToLibrary";
    public static final String parameterNameDebugId = "cydevia-TestParameters-addParameterDialog-parameterName";

    @NotNull
    private final UiContext context;
    @Nullable
    private final String projectId;
    @NotNull
    private final SharedWidget referenceWidget;
    @NotNull
    private final InsertParameterHandler handler;

    /**
     * The widget fields stay null until showParameterDialog builds them.
     */
    private SharedInput parameterEditor;
    private SharedButton addButton;
    private SharedButton cancelButton;
    private SharedCheckbox insertToLibCheckbox;
    private SharedRpcAwarePanel rpcPanel;
    private SharedDialog dialog;

    public CreateTestParameterForm(
            @NotNull final UiContext context,
            @Nullable final String projectId,
            @NotNull final SharedWidget referenceWidget,
            @NotNull final InsertParameterHandler handler
    ) {
        this.context = context;
        this.projectId = projectId;
        this.referenceWidget = referenceWidget;
        this.handler = handler;
    }

    @SuppressWarnings({"ConstantConditions"})
    @NotNull
    private SharedGrid createEditors() {
        final SharedLocalization localization = context.localization();
        // Three rows and two columns: labels in column 0 and, row by row, the name input, type
        // combo and library checkbox in column 1.
        SharedGrid grid = context.create().composite().grid().resize(3, 2);
        grid.setStylePrimaryName("cydevia-TestParameters-prototypesDialog-content");
        grid.getCell(0, 0).setWidget(
                context.create().simple().label(
                        localization.getString("field.TestParameter.name.label.short") +
                                localization.getString("definition.colon")).setStylePrimaryName(
                        "cydevia-TestParameters-addParameterDialog-label")
        );
        grid.getCell(1, 0).setWidget(
                context.create().simple().label(
                        localization.getString("field.TestParameter.type.label") +
                                localization.getString("definition.colon")).setStylePrimaryName(
                        "cydevia-TestParameters-addParameterDialog-label")
        );
        grid.getCell(2, 0).setWidget(
                context.create().simple().label(
                        localization.getString("field.TestParameter.insertToLibrary.label") +
                                localization.getString("definition.colon")).setStylePrimaryName(
                        "cydevia-TestParameters-addParameterDialog-label")
        );
        parameterEditor = context.create().input().plain();
        parameterEditor.ensureDebugId(parameterNameDebugId);
        parameterEditor.setStylePrimaryName("cydevia-TestParameters-addParameterDialog-editor");
        // addButton is passed here, so it must already be assigned; showParameterDialog creates it
        // before calling createEditors, and reordering those calls would pass null.
        addValidator(parameterEditor, context, addButton);
        grid.getCell(0, 1).setHorizontalAlignment().left().setWidget(parameterEditor);
        SharedCombo<SharedItem> typeCombo = (SharedCombo<SharedItem>) context.create().input().combo().setItems(
                getAvailableTypes()
        );
        typeCombo.setStylePrimaryName("cydevia-TestParameters-addParameterDialog-combo");
        grid.getCell(1, 1).setHorizontalAlignment().left().setWidget(typeCombo);
        insertToLibCheckbox = context.create().button().checkbox();
        insertToLibCheckbox.setStylePrimaryName("cydevia-TestParameters-addParameterDialog-checkbox");

        // The reply is asynchronous; until it arrives the checkbox keeps its default state.
        context.service().testing().canAddTestParametersToLibrary(
                projectId,
                new RPCCallback<Boolean>() {

                    @Override
                    public void callback(Boolean canAdd) {
                        // Ticked only when adding is allowed and the box was left ticked for this
                        // project before. For example, with canAdd false it ends unticked,
                        // disabled and with an explanatory tooltip.
                        insertToLibCheckbox.setValue(canAdd && getLibraryCheckboxState());
                        insertToLibCheckbox.setEnabled(canAdd);
                        if (!canAdd) {
                            insertToLibCheckbox.setTitle(
                                    localization.getString("field.TestParameter.cannotAddToLibrary.tooltip")
                            );
                        } else {
                            insertToLibCheckbox.setTitle("");
                        }
                    }
                }
        );

        grid.getCell(2, 1).setHorizontalAlignment().left().setWidget(insertToLibCheckbox);
        return grid;
    }

    /**
     * True only when the stored list exists and contains this projectId; a missing list means
     * unticked.
     */
    private boolean getLibraryCheckboxState() {
        ArrayList<String> testParamKeys = (ArrayList<String>) context.uiData().getValue(TEST_PARAM_KEY);
        if (testParamKeys == null) {
            return false;
        }
        return testParamKeys.contains(projectId);
    }

    /**
     * Syncs the stored list with the checkbox: ticking adds projectId if absent, unticking removes
     * it, and the list is written back only when it changed. For example, with [A] stored and
     * project B ticked, [A, B] is stored.
     */
    private void updateLibraryCheckboxState() {
        ArrayList<String> testParamKeys = (ArrayList<String>) context.uiData().getValue(TEST_PARAM_KEY);
        if (insertToLibCheckbox != null && insertToLibCheckbox.getValue()) {
            if (testParamKeys == null) {
                testParamKeys = new ArrayList<String>();
            }
            if (!testParamKeys.contains(projectId)) {
                testParamKeys.add(projectId);
                context.uiData().setListOfString(TEST_PARAM_KEY, testParamKeys);
            }
        } else if (insertToLibCheckbox != null && !insertToLibCheckbox.getValue()) {
            if (testParamKeys == null) {
                return;
            }
            if (testParamKeys.remove(projectId)) {
                context.uiData().setListOfString(TEST_PARAM_KEY, testParamKeys);
            }
        }
    }

    /**
     * Protected so a subclass can attach a different validator to the name input and Add button.
     */
    protected void addValidator(
            @NotNull final WidgetWithValue<String, ?> widget,
            @NotNull final UiContext context,
            @NotNull final SharedButton button
    ) {
        new ParameterNameValidator(widget, context, button);
    }

    /**
     * Both buttons are turned off while a save runs and turned back on only on error, since
     * success closes the dialog.
     */
    private void enableButtons(boolean followState) {
        addButton.setEnabled(followState);
        cancelButton.setEnabled(followState);
    }

    private void saveTestParameterToLibrary(@NotNull final String parameterName) {
        CreateTestParameterRequest request = new CreateTestParameterRequest(projectId, parameterName);
        // rpcPanel, labelled with the saving text, is handed to the callback that wraps the dialog
        // content.
        context.service().universalService().persist(
                request,
                new RPCExtendedCallback<CreateTestParameterRequest>(
                        null,
                        rpcPanel,
                        false
                ) {
                    @Override
                    public void callback(CreateTestParameterRequest result) {
                        // Insertion happens only after the server has stored the name, so a failed
                        // save inserts nothing.
                        handleInsertParameter(parameterName);
                    }

                    @Override
                    public boolean handleError(final Throwable caught) {
                        // Re-enables the buttons so the user can retry or cancel after a failed
                        // save.
                        enableButtons(true);
                        return false;
                    }
                }
        );
    }

    @SuppressWarnings({"TypeMayBeWeakened"})
    public void showParameterDialog() {
        final SharedLocalization localization = context.localization();

        dialog = context.create().composite().dialog().setWidth(350);
        rpcPanel = context.create().composite().rpcAwarePanel()
                .setPanelBackground(SharedRpcAwarePanelBackground.White)
                .setUseContentHeight(true)
                .setLabel(localization.getString("field.TestParameter.saving.label"));

        dialog.title(localization.getString("core.testing.addParameter.dialog.title"));

        final SharedPanel panel = context.create().composite().verticalPanel().verticalAlignment().top()
                .horizontalAlignment().right().setStylePrimaryName("cydevia-TestParameters-prototypesDialog-content");
        // Must run before createEditors, which passes addButton to the name validator.
        addButton = createAddButton(localization);
        cancelButton =
                dialog.addButton(localization.getString("definition.cancel"), true);
        panel.insert(createEditors(), 0);

        rpcPanel.setContent(panel);
        dialog.setContent(rpcPanel);
        dialog.show(referenceWidget);
        dialog.setVisible(true);
        // Focus goes to the name input once the dialog is visible.
        parameterEditor.setFocus(true);
    }

    private SharedButton createAddButton(final SharedLocalization localization) {
        return dialog.addButton(localization.getString("definition.add"), false)
                .setEnabled(false)
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        enableButtons(false);
                        // The checkbox choice is remembered before the branch, so it is stored
                        // whether the save later succeeds or not.
                        updateLibraryCheckboxState();
                        // The trimmed name is the one both saved to the library and inserted.
                        String name = parameterEditor.getValue().trim();

                        if (insertToLibCheckbox != null && insertToLibCheckbox.getValue()) {
                            saveTestParameterToLibrary(name);
                        } else {
                            handleInsertParameter(name);
                        }
                    }
                });
    }

    @NotNull
    private ImmutableStrictList<? extends SharedItem> getAvailableTypes() {
        return ParameterDefinitionDataSource.getAvailableTypes(context);
    }

    /**
     * The handler runs first, then the dialog closes; both the direct and the library path end
     * here.
     */
    private void handleInsertParameter(@NotNull String name) {
        handler.handleInsertParameter(name);
        dialog.close();
    }
}
