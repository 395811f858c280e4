/*
 * Provides the adding row of a parameter definition list in which the name is typed into a
 * free-text input beside the inherited type combo and add button. An EditorParameterNameValidator
 * watches the input, and getName and isValid both consult it, so a name is taken only once it
 * passes; pressing Enter schedules the row's reset.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.input.SharedInput;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterDefinitionAddingRow extends AbstractParameterDefinitionAddingRow {

    public final static String inputClassName = "cydevia-TestParameters-columns-input";

    @NotNull
    final SharedInput nameInput;
    @NotNull
    final EditorParameterNameValidator validator;

    ParameterDefinitionAddingRow(@NotNull ListEditorModel model, @NotNull UiContext context) {
        super(model, context);
        nameInput = context.create().input().plain();
        // The validator needs the input and the add button, so it is built after nameInput, and
        // initWidgets runs last because initNameWidget and getWidgets read these fields.
        validator = new EditorParameterNameValidator(nameInput, context, getDataSource(), addButton);
        initWidgets();
    }

    @Override
    @NotNull
    protected String getParameterNameFromUi() {
        return nameInput.getValue();
    }

    @Nullable
    @Override
    public String getName() {
        // The validator is run through validateAndApply before the inherited name is read.
        validator.validateAndApply(true);
        return super.getName();
    }

    @Override
    public boolean isValid() {
        String value = validator.validate(getParameterNameFromUi());
        // validate returns an error text, or null when the typed name is acceptable.
        return value == null;
    }

    @NotNull
    @Override
    protected SharedWidget[] getWidgets() {
        return new SharedWidget[]{nameInput, typesCombo, addButton};
    }

    @Override
    protected void initNameWidget() {
        nameInput.setFocusLater().setStylePrimaryName(inputClassName).addKeyUpHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                handleInputKeyUp(event);
            }
        });
    }

    @Override
    protected void resetNameWidgetInUi() {
        nameInput.setValue(null).setFocusLater();
    }

    private void handleInputKeyUp(@Nullable SharedEvent event) {
        // Enter's default action is suppressed, and the reset is deferred by a 1 ms timeout so it
        // runs after the current key event has finished.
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

    @Override
    protected void updateComboState() {
    }
}
