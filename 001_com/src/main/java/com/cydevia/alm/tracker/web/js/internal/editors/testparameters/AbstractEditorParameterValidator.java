/*
 * Extends the parent's blank check with a duplicate check against one column of the list editor's
 * rows, and notifies the editor model after every validation. Subclasses name the column and
 * supply the duplicate message. Values are never written to the model, as apply does nothing.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.input.WidgetWithValue;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractEditorParameterValidator extends AbstractParameterValidator {

    @NotNull
    private ListEditorModel.ListEditorDataSource dataSource;

    /**
     * Guards handleChange against re-entry: if model.handleChange leads back into validate, the
     * nested call skips the notification instead of recursing.
     */
    private boolean insideHandleChange;

    public AbstractEditorParameterValidator(@NotNull WidgetWithValue<String, ?> widget, @NotNull UiContext context,
            @NotNull ListEditorModel.ListEditorDataSource dataSource, @NotNull SharedButton button) {
        super(widget, context, button);
        this.dataSource = dataSource;
    }

    /**
     * Checks if trimmed value equals to any value of the column. If this happens returns error message and disables button
     * Also calls model.handleChange
     * 
     * @param value to validate - maybe trimmed inside
     * @return null if validation passed, error string if not
     */
    @Override
    @Nullable
    public String validate(@Nullable String value) {
        // The duplicate search runs only when the base check passed, so value is non-null and not
        // blank there and trim() cannot throw.
        String validationResult = super.validate(value);
        if (validationResult == null) {
            List<ListEditorModel.ListEditorRowModel> rows = dataSource.getRows();
            for (ListEditorModel.ListEditorRowModel row : rows) {
                String rowValue = row.getCellValue(getColumnId());
                // The trimmed input is compared exactly with each stored cell value, so "a "
                // matches a row holding "a" but "A" does not; the first match disables the button
                // and stops the search.
                if (rowValue != null && rowValue.equals(value.trim())) {
                    button.setEnabled(false);
                    String error = getAlreadyExistsErrorMessage(value.trim());
                    button.setTitle(error);
                    validationResult = error;
                    break;
                }
            }
        }
        // Runs whatever the outcome, including after an error.
        handleChange();
        return validationResult;
    }

    protected void handleChange() {
        if (insideHandleChange) {
            return;
        }
        ListEditorModel model = this.dataSource.getModel();
        if (model != null) {
            try {
                this.insideHandleChange = true;
                model.handleChange();
            } finally {
                this.insideHandleChange = false;
            }
        }
    }

    @Override
    protected void apply(@Nullable String value, boolean finished) {
        // value is not applied to the model
    }

    @NotNull
    protected abstract String getColumnId();

    @NotNull
    protected abstract String getAlreadyExistsErrorMessage(@NotNull final String nameValue);
}
