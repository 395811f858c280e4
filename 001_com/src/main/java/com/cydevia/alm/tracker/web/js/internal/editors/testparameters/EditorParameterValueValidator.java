/*
 * Checks entries in the "value" column of a test parameter list editor, reusing the shared checks
 * of AbstractEditorParameterValidator and supplying only the column id and the localized texts for
 * a repeated value and an empty value.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.input.WidgetWithValue;

import org.jetbrains.annotations.NotNull;

public class EditorParameterValueValidator extends AbstractEditorParameterValidator {

    public EditorParameterValueValidator(@NotNull WidgetWithValue<String, ?> addingInput, @NotNull UiContext context,
            @NotNull ListEditorModel.ListEditorDataSource dataSource, @NotNull SharedButton addButton) {
        super(addingInput, context, dataSource, addButton);
    }

    @NotNull
    @Override
    protected String getColumnId() {
        return "value";
    }

    @NotNull
    @Override
    protected String getAlreadyExistsErrorMessage(@NotNull String value) {
        // The rejected value is passed as the single argument of the localized message, so the
        // text can name it.
        return context.localization().getString("field.TestParameter.value.valueRepeated", new String[]{value});
    }

    @NotNull
    @Override
    protected String getEmptyFieldErrorMessage() {
        return context.localization().getString("field.TestParameter.value.valueEmpty");
    }
}
