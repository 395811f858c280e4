/*
 * Validates the parameter name input and supplies the localized message shown when the field is
 * left empty, with the widget, context and button passed straight to AbstractParameterValidator.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.input.WidgetWithValue;

import org.jetbrains.annotations.NotNull;

public class ParameterNameValidator extends AbstractParameterValidator {

    public ParameterNameValidator(@NotNull WidgetWithValue<String, ?> widget, @NotNull UiContext context, @NotNull SharedButton button) {

        super(widget, context, button);
    }

    @NotNull
    @Override
    protected String getEmptyFieldErrorMessage() {

        return context.localization().getString("field.TestParameter.name.valueEmpty");
    }

}
