/*
 * Builds the dialog for entering a custom field id, with a labelled validating input and Add and
 * Cancel buttons, and leaves two decisions to subclasses: whether an id is already among the
 * visible columns, and how to add it. The constructor builds the dialog, then the input panel,
 * then the buttons. Changes in the input's valid state restyle the Add button. A click on Add
 * revalidates the value. If the id is already visible, a confirmation dialog is shown over this
 * one; otherwise the subclass adds the field and the dialog closes.
 */
package com.cydevia.alm.shared.tracker.columns;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedInputValidation;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses must implement checkIfFieldIdInVisibleColumns and addCustomFieldToVisibleColumnsImpl;
 * both receive the raw input value only after it has passed FieldIdValueValidator.
 */
public abstract class CustomFieldDialogBase {

    public final static String ADD_CUSTOM_FIELD_BUTTON_ID =
        "cydevia-CustomizeColumns-AddCustomFieldDialog-AddCustomFieldButton-ID";

    public final static String NEW_FIELD_ID_ID =
        "cydevia-CustomizeColumns-AddCustomFieldDialog-FiledId-ID";

    /**
     * Added to the Add button while the input is invalid and removed once it becomes valid; it
     * only changes styling, so the click handler still does its own validation.
     */
    public final static String DISABLED_BUTTON_STYLE = "cydevia-ClientDialog-Button-disabled";

    @NotNull
    private SharedDialog dialog;

    private SharedInputValidation fieldIdValidationInput;
    private SharedButton addButton;

    @NotNull
    private UiContext context;

    /**
     * The input must exist before createControlButtons runs, because that method reads its valid
     * state to give the Add button its initial style.
     */
    protected CustomFieldDialogBase(@NotNull UiContext context) {
        this.context = context;
        this.dialog = context.create().composite().dialog().//
        title(context.localization().getString("dialog.customFieldDialog.label.addCustomFieldId")).
        setResizeable(false);

        createPanelAndFieldIdInput();
        createControlButtons();
    }

    private void createPanelAndFieldIdInput() {
        SharedPanel panel = createPanel();

        SharedLabel label =
            context.create().simple().//
            label(context.localization().getString("dialog.customFieldDialog.label.customFieldId") +
                context.localization().getString("definition.colon")).//
            setStylePrimaryName("cydevia-CustomizeColumns-AddCustomFieldDialog-CustomFieldLabel");
        panel.add(label);
        createFieldIdValidationInput();
        panel.add(fieldIdValidationInput);
        this.dialog.setContent(panel);
    }

    private SharedPanel createPanel() {
        return context.create().composite().horizontalPanel().
        setStylePrimaryName("cydevia-CustomizeColumns-AddCustomFieldDialog-MainPanel");
    }

    private void createFieldIdValidationInput() {
        this.fieldIdValidationInput =
            context.create().input().inputValidation(new FieldIdValueValidator()).//
            addValidStateChangeHandler(new Runnable() {
                @Override
                public void run() {
                    updateAddButtonEnabledState();
                }
            });

        this.fieldIdValidationInput.ensureDebugId(NEW_FIELD_ID_ID);
    }

    private void updateAddButtonEnabledState() {
        if (fieldIdValidationInput.isValueValid()) {
            addButton.removeStyleName(DISABLED_BUTTON_STYLE);
        } else {
            addButton.addStyleName(DISABLED_BUTTON_STYLE);
        }
    }

    /**
     * Add is registered with false as the second argument and Cancel with true. Add closes the
     * dialog itself through dialog.close(), and only after a successful add.
     */
    private void createControlButtons() {
        addButton = dialog.addButton(context.localization().getString("definition.add"), false).
        addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                // Validation runs again at click time, and only a valid value reaches
                // addCustomFieldToVisibleColumns.
                if (fieldIdValidationInput.validateFireHandlersAndUpdateIcon()) {
                    addCustomFieldToVisibleColumns();
                }
            }
        });
        addButton.ensureDebugId(ADD_CUSTOM_FIELD_BUTTON_ID);

        // Applies the starting style now that addButton exists; an empty input at this point
        // normally gets the disabled style.
        updateAddButtonEnabledState();

        dialog.addButton(context.localization().getString("definition.cancel"), true);
    }

    /**
     * A duplicate id does not call the subclass and does not close this dialog. The user stays in
     * it and only sees the confirmation message naming the id.
     */
    private void addCustomFieldToVisibleColumns() {
        String fieldId = this.fieldIdValidationInput.getValue();
        if (checkIfFieldIdInVisibleColumns(fieldId)) {
            showConfirmationDialog(fieldId);
        } else {
            addCustomFieldToVisibleColumnsImpl(fieldId);
            this.dialog.close();
        }
    }

    protected abstract void addCustomFieldToVisibleColumnsImpl(@NotNull String fieldId);

    private void showConfirmationDialog(String fieldId) {
        // @formatter:off
        SharedDialog confirmationDialog =
            context.create().composite().confirmationDialog(
                context.localization().getString("dialog.confirmAlreadyInVisibleColumns.label.fieldWithIdIsAlreadyInVisibleColumns", fieldId), new Runnable() {
                    @Override
                    public void run() {
                    }
                });
        // @formatter:on
        confirmationDialog.title(context.localization().getString("dialog.confirmAlreadyInVisibleColumns"));
        // Shown over this dialog, which stays open underneath.
        confirmationDialog.show(dialog);
    }

    protected abstract boolean checkIfFieldIdInVisibleColumns(@NotNull String fieldId);

    /**
     * The reference widget may be null; focus is requested after the dialog is shown, so the input
     * can receive it.
     */
    public void show(@Nullable SharedWidget<?> referenceWidget) {
        dialog.show(referenceWidget);

        fieldIdValidationInput.setFocusLater();
    }
}
