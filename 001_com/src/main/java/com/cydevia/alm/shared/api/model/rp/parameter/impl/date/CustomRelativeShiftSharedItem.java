/*
 * Combo item for a relative day shift that the user types instead of picking a predefined one. It
 * lazily builds an inline editor of a prefix label, a text input and a suffix label. Its validator
 * parses the input into value, then hands the number to the owning DateParameterEditor through
 * setNewRelativeShiftFromUi. setValue goes the other way, pushing a shift from the editor into the
 * input. The UI fields are transient and stay null when the object is created through the
 * no-argument serialization constructor.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.date;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.decorators.ValueValidator;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.input.WidgetWithValue;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomRelativeShiftSharedItem extends SharedItemImpl<RelativeShiftSharedItemImpl> implements RelativeShiftSharedItem {

    public static final String inputDebugId = "cydevia-DateParameterImpl-customRelativeInput";

    private transient UiContext context;

    private transient DateParameterEditor dateParameterEditor;

    private transient SharedPanel widget;

    private transient SharedInput valueInput;

    /**
     * Null until createInput runs through getEditor. validateAndUpdate dereferences it, so the
     * editor must have been built first.
     */
    private InputValidatorImplementation validator;

    /**
     * Last shift in days that parsed successfully. A failed parse leaves the previous number in
     * place.
     */
    private int value;

    private final class InputValidatorImplementation extends ValueValidator<String> {
        public InputValidatorImplementation(@NotNull WidgetWithValue<String, ?> widget) {
            super(widget, true);
        }

        @Override
        @Nullable
        protected String validate(@Nullable String value) {
            // Reads the input widget directly rather than the value argument. "+3" gives 3 and
            // "-2" gives -2, while "abc" or an empty string throws and yields the localized error
            // message. Returning null means the input is valid.
            try {
                CustomRelativeShiftSharedItem.this.value = Integer.valueOf(valueInput.getValue());
                return null;
            } catch (Exception e) {
                return context.localization().getString("richpages.parameter.date.relativeDate.custom.validation");
            }
        }

        @Override
        protected void apply(@Nullable String input, boolean pressedEnter) {
            // pressedEnter becomes the editor's finished flag, so dependent parameters are
            // processed only when the user confirms with Enter.
            dateParameterEditor.setNewRelativeShiftFromUi(CustomRelativeShiftSharedItem.this.value, pressedEnter);
        }
    }

    @SuppressWarnings("unused")
    private CustomRelativeShiftSharedItem() {
        // required for serialization
        super();
    }

    public CustomRelativeShiftSharedItem(@NotNull UiContext context, @NotNull DateParameterEditor dateParameterEditor) {
        super(context.localization().getString("richpages.parameter.date.relativeDate.custom"));
        this.context = context;
        this.dateParameterEditor = dateParameterEditor;
    }

    @Override
    public int getShiftValue() {
        return value;
    }

    @NotNull
    public SharedWidget getEditor() {
        // Built once and reused. Repeated calls return the same panel, so the input and validator
        // are created only once.
        if (widget == null) {
            SharedLocalization localization = context.localization();
            widget = context.create().composite().horizontalPanel();
            widget.add(context.create().simple()
                    .label(localization.getString("richpages.parameter.date.relativeDate.custom.prefixLabel"))
                    .setStylePrimaryName("cydevia-rpe-parameters-inlineLabel"));
            widget.add(createInput());
            widget.add(context.create().simple()
                    .label(localization.getString("richpages.parameter.date.relativeDate.custom.suffixLabel"))
                    .setStylePrimaryName("cydevia-rpe-parameters-inlineLabel"));
        }
        return widget;
    }

    @NotNull
    private SharedWidget<?> createInput() {
        valueInput = context.create().input().plain()
                .ensureDebugId(inputDebugId)
                .setStylePrimaryName("cydevia-rpe-parameters-inlineInput");
        this.validator = new InputValidatorImplementation(valueInput);
        return valueInput;
    }

    public void setValue(int newValue) {
        this.value = newValue;
        if (valueInput != null) {
            // Parsing the current text first reveals whether the input already shows newValue. For
            // setValue(5): text "+5" keeps value at 5 and nothing is rewritten. Text "3" makes
            // value 3, so "+5" is written back. Empty text fails to parse but triggers the rewrite
            // through isEmpty.
            validator.validateAndApply(true); // brings the value in sync with the input
            if (value != newValue || valueInput.getValue().isEmpty()) {
                // Positive shifts and zero get an explicit sign: 7 becomes "+7", 0 becomes "+0",
                // and -3 stays "-3".
                String string = newValue >= 0 ? "+" + newValue : String.valueOf(newValue);
                valueInput.setValue(string);
                validator.validateAndApply(true);
            }
        }
    }

    @Override
    public void validateAndUpdate() {
        validator.validateAndApply(true);
    }

    public void setEnabled(boolean value) {
        if (valueInput != null) {
            valueInput.setEnabled(value);
        }
    }
}
