/*
 * Validator for the parameter name column: besides the blank check, it rejects a name already
 * present in the name column of the data source's rows. Both messages are localized; the duplicate
 * message gets the trimmed name as its single argument.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.input.WidgetWithValue;

import org.jetbrains.annotations.NotNull;

public class EditorParameterNameValidator extends AbstractEditorParameterValidator {

    public EditorParameterNameValidator(@NotNull WidgetWithValue<String, ?> widget, @NotNull UiContext context, @NotNull ListEditorModel.ListEditorDataSource dataSource,
            @NotNull SharedButton button) {
        super(widget, context, dataSource, button);
    }

    @Override
    @NotNull
    protected String getColumnId() {
        return AbstractParameterColumnModel.COLUMN_NAME;
    }

    @Override
    @NotNull
    protected String getAlreadyExistsErrorMessage(@NotNull final String nameValue) {
        // Example: typing " x " while a row is named "x" yields the valueRepeated message filled
        // with "x".
        return context.localization().getString("field.TestParameter.name.valueRepeated", new String[] { nameValue });
    }

    @Override
    @NotNull
    protected String getEmptyFieldErrorMessage() {
        return context.localization().getString("field.TestParameter.name.valueEmpty");
    }
}
