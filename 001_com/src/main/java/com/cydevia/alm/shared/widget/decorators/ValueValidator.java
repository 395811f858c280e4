/*
 * Validates a value widget's content whenever its value changes, and optionally on every key
 * release. validateAndApply asks the subclass's validate for an error message and shows it as the
 * widget's tooltip. On success it clears the error style and calls apply; on failure it adds the
 * error style and skips apply.
 */
package com.cydevia.alm.shared.widget.decorators;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.input.WidgetWithValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ValueValidator<T> {
    public static final String errorClass = "cydevia-validator-error";
    @NotNull
    private final WidgetWithValue<T, ?> widget;

    /**
     * With onEachKey set, a key release validates too, but apply's okClicked flag is true only for
     * Enter; a value change always passes true.
     */
    public ValueValidator(@NotNull WidgetWithValue<T, ?> widget, boolean onEachKey) {
        this.widget = widget;

        widget.setValueChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                validateAndApply(true);
            }
        });
        if (onEachKey) {
            widget.addKeyUpHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    validateAndApply(event != null && event.isKey().enter());
                }
            });
        }
    }

    @Nullable
    protected abstract String validate(@Nullable T currentValue);

    protected abstract void apply(@Nullable T currentValue, boolean okClicked);

    /**
     * A null result from validate means the value is valid; the result is written to the tooltip
     * either way.
     */
    public final void validateAndApply(boolean okClicked) {
        T value = widget.getValue();
        String tooltip = validate(value);
        widget.htmlTooltip().setTooltip(tooltip);
        if (tooltip == null) {
            widget.removeStyleName(errorClass);
            apply(value, okClicked);
        } else {
            widget.addStyleName(errorClass);
        }
    }
}
