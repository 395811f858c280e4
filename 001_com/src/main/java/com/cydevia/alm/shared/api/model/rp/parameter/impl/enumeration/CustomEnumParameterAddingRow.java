/*
 * Builds the extra editor row where a user types a new enumeration entry's value and name and
 * commits it with the add button or the Enter key. The constructor creates two inputs and a
 * button, hands each validator its input, the model's data source and the button, and wires the
 * handlers. createAddingRow later places the three widgets into row cells and keeps the grid's
 * update callback. On commit, resetValuesInUi requires both inputs to be non-blank and valid,
 * appends a CustomEnumParameterRowModel to the model's data source, clears the inputs, disables
 * the button and asks the grid to redraw.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditor;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.tracker.web.js.internal.editors.testparameters.AbstractParameterRowModel;
import com.cydevia.alm.tracker.web.js.internal.editors.testparameters.EditorParameterNameValidator;
import com.cydevia.alm.tracker.web.js.internal.editors.testparameters.EditorParameterValueValidator;
import com.cydevia.portal.shared.testparameters.JSTestParameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomEnumParameterAddingRow implements ListEditorModel.ListEditorAddingRow {

    @NotNull
    protected final ListEditorModel model;
    @NotNull
    protected final UiContext context;
    @NotNull
    protected final SharedInput valueInput;
    @NotNull
    protected final SharedButton addButton;
    /**
     * Set only by createAddingRow and null until then, so a row committed before the row is placed
     * is still added but the grid is not refreshed.
     */
    @Nullable
    private ListEditor.UpdateCallback updateCallback;
    @NotNull
    protected final SharedInput nameInput;

    @NotNull
    protected final EditorParameterNameValidator nameValidator;
    @NotNull
    protected final EditorParameterValueValidator valueValidator;
    /**
     * Primary style name shared by the value and name inputs.
     */
    public static final String inputClassName = "cydevia-CustomEnumParameter-columns-input";

    /**
     * Debug ids for the three adding-row widgets.
     */
    public static final String customEnumAddingRowNameDebugId = "customEnumAddingRowName";
    public static final String customEnumAddingRowValueDebugId = "customEnumAddingRowValue";
    public static final String customEnumAddingRowAddButtonDebugId = "customEnumAddingRowAddButton";

    public CustomEnumParameterAddingRow(@NotNull ListEditorModel model, @NotNull UiContext context) {
        this.model = model;
        this.context = context;

        valueInput = context.create().input().plain().ensureDebugId(customEnumAddingRowValueDebugId);
        nameInput = context.create().input().plain().ensureDebugId(customEnumAddingRowNameDebugId);

        addButton = context.create().button().plain().ensureDebugId(customEnumAddingRowAddButtonDebugId);

        // Both validators are also handed the add button; within this class the button is only
        // ever disabled, never enabled.
        nameValidator = new EditorParameterNameValidator(nameInput, context, model.getDataSource(), addButton);
        valueValidator = new EditorParameterValueValidator(valueInput, context, model.getDataSource(), addButton);

        // Runs last because it dereferences every widget field and registers handlers that call
        // back into this instance.
        initWidgets();
    }

    protected final void initWidgets() {
        // The value input takes focus after rendering; Enter on either input commits the row
        // through handleInputKeyUp.
        valueInput.setFocusLater()
                .setStylePrimaryName(inputClassName)
                .addKeyUpHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        handleInputKeyUp(event);
                    }
                });

        nameInput
                .setStylePrimaryName(inputClassName)
                .addKeyUpHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        handleInputKeyUp(event);
                    }
                });

        // The button starts disabled with a localized "fill required fields" tooltip, and a click
        // commits the row.
        addButton
                .setIcon("/cydevia/ria/images/control/tablePlus.png")
                .setEnabled(false)
                .setTitle(context.localization().getString("form.fillRequiredFields.message"))
                .setStylePrimaryName("cydevia-TestParameters-addingRowButton")
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        resetValuesInUi();
                    }
                });
    }

    /**
     * The row is added before the inputs are cleared because addRow reads the current text through
     * getName and getValue. Blank or invalid input returns early and leaves everything as typed.
     */
    protected final void resetValuesInUi() {
        if (isEmpty() || !isValid()) {
            return;
        }

        addRow();

        // Clearing both inputs and disabling the button readies the row for the next entry, with
        // focus back on the value input.
        valueInput.setValue(null).setFocusLater();
        nameInput.setValue(null);
        addButton.setEnabled(false);

        if (updateCallback != null) {
            updateCallback.updateGrid();
        }
    }

    /**
     * getName and getValue trim, so a value typed as " a " with name "Alpha" is stored as "a" and
     * "Alpha". The inline style model gives the name and value columns the same name-column style
     * and null for any other id, and turns colons off.
     */
    private void addRow() {
        final JSTestParameter parameter = new JSTestParameter(getName(), getValue());
        model.getDataSource().addRow(new CustomEnumParameterRowModel(context, parameter, model.getDataSource(), new AbstractParameterRowModel.ParameterRowStyleModel() {
            @Override
            public String getStyleForId(@NotNull String id) {
                switch (id) {
                    case "name":
                    case "value":
                        return "cydevia-TestParameters-columns-name";
                    default:
                        return null;
                }
            }

            @Override
            public boolean hasColon() {
                return false;
            }
        }));
    }

    /**
     * Cell i gets widget i: 0 is the value input, 1 is the name input and 2 is the button. This
     * matches the column order value, name, control set by CustomEnumParameterColumnModel.
     */
    @Override
    public void createAddingRow(@NotNull ListEditor.LastRow row, @NotNull ListEditor.UpdateCallback updateCallback) {
        this.updateCallback = updateCallback;
        for (int i = 0; i < getWidgets().length; i++) {
            row.getCell(i).setWidget(getWidgets()[i]);
        }
    }

    @NotNull
    private SharedWidget[] getWidgets() {
        // A new array is built on each call, and its order fixes the cell positions.
        return new SharedWidget[] { valueInput, nameInput, addButton };
    }

    /**
     * The name validator is run and its result applied before the text is read, and the returned
     * name is trimmed.
     */
    @NotNull
    public String getName() {
        this.nameValidator.validateAndApply(true);
        return getParameterNameFromUi().trim();
    }

    @NotNull
    private String getParameterNameFromUi() {
        return nameInput.getValue();
    }

    @NotNull
    public String getValue() {
        this.valueValidator.validateAndApply(true);
        return valueInput.getValue().trim();
    }

    @NotNull
    private String getParameterValueFromUi() {
        return valueInput.getValue();
    }

    /**
     * True when either field is blank after trimming; for example, value "  " with name "x" counts
     * as empty.
     */
    public boolean isEmpty() {
        return StringUtils.isEmptyTrimmed(getParameterValueFromUi()) || StringUtils.isEmptyTrimmed(getParameterNameFromUi());
    }

    /**
     * A validator's validate returning null means the text is acceptable, and both fields must
     * pass. The raw, untrimmed text is checked here.
     */
    public boolean isValid() {
        return valueValidator.validate(getParameterValueFromUi()) == null
            && nameValidator.validate(getParameterNameFromUi()) == null;
    }

    /**
     * Only Enter reacts, and its default action is prevented. The commit is deferred by a 1 ms
     * timeout instead of running inside the key handler.
     */
    private void handleInputKeyUp(@Nullable SharedEvent event) {
        if (event != null && event.isKey().enter()) {
            event.preventDefault();

            context.browserProxy().scheduleTimeout(1, new Runnable() {
                @Override
                public void run() {
                    resetValuesInUi();
                }
            });
        }
    }

}
