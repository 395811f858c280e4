package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.decorators.ValueValidator;
import com.cydevia.alm.shared.widget.input.WidgetWithValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base validator that keeps the add button in step with the input: disabled with a "fill required
 * fields" tooltip while the input is blank, enabled with no tooltip otherwise.
 */
public abstract class AbstractParameterValidator extends ValueValidator<String> {

    protected UiContext context;
    protected SharedButton button;

    public AbstractParameterValidator(@NotNull WidgetWithValue<String, ?> widget, @NotNull UiContext context, @NotNull SharedButton button) {
        super(widget, true);
        this.button = button;
        this.context = context;
    }

    /**
     * Checks if value is empty or blank. If so returns error message and disables button
     * 
     * @param value to validate
     * @return error message or null if validation passed
     */
    @Override
    @Nullable
    protected String validate(@Nullable String value) {
        // Whitespace-only input counts as empty.
        if (value == null || StringUtils.isEmptyTrimmed(value)) {
            this.button.setEnabled(false);
            this.button.setTitle(context.localization().getString("form.fillRequiredFields.message"));
            return getEmptyFieldErrorMessage();
        } else {
            this.button.setEnabled(true);
            this.button.setTitle(null);
        }
        return null;
    }

    @Override
    protected void apply(@Nullable String value, boolean finished) {
        // value is not applied to the model
    }

    @NotNull
    protected abstract String getEmptyFieldErrorMessage();
}
