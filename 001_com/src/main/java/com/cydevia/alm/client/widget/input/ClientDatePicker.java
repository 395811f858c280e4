package com.cydevia.alm.client.widget.input;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.datepicker.client.DatePicker;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.input.SharedDatePicker;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calendar from which a date is picked, backed by the GWT date picker.
 */
public class ClientDatePicker extends AbstractClientWidget<SharedDatePicker> implements SharedDatePicker, ClientWidget<SharedDatePicker> {

    @NotNull
    private final DatePicker picker = new DatePicker();

    @NotNull
    @Override
    public Widget getGwtWidget() {
        return picker;
    }

    @NotNull
    @Override
    public SharedDatePicker setValue(@Nullable Date value) {
        picker.setValue(value);
        if (value != null) {
            // The calendar is also turned to the value's month so the chosen date is in view. Null
            // clears the value and leaves the shown month as it is.
            picker.setCurrentMonth(value);
        }
        return this;
    }

    @Nullable
    @Override
    public Date getValue() {
        return picker.getValue();
    }

    /**
     * The handler is called with no event each time the user picks a date.
     */
    @NotNull
    @Override
    public SharedDatePicker setChangeHandler(@NotNull final SharedEventHandler handler) {
        // Each call registers another handler; handlers added earlier stay registered and keep
        // being called.
        picker.addValueChangeHandler(new ValueChangeHandler<Date>() {
            @Override
            public void onValueChange(ValueChangeEvent<Date> event) {
                handler.handle(null);
            }
        });
        return this;
    }
}
