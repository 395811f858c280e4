/*
 * Exposes a date-and-time field and narrows the render result to a date-specific renderer, so
 * callers get date rendering without a cast. Reads and writes come from the scalar base. Text
 * output uses the UI localization's date-and-time format.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.fields.DateFieldRenderer;
import com.cydevia.alm.shared.api.model.fields.UpdatableDateField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.persistence.model.IHasValues;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class ProxyDateField extends ProxyScalarField<Date> implements UpdatableDateField
{
    public ProxyDateField(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction)
    {
        super(id, object, transaction);
    }

    @NotNull
    @Override
    public DateFieldRenderer render()
    {
        transaction.checkNotFinished();
        // A denied read returns an empty date renderer, which keeps the return type
        // DateFieldRenderer instead of the base's plain empty renderer.
        if (!can().read()) {
            return new EmptyDateFieldRenderer(getUiContext());
        }
        return renderImpl();
    }

    @NotNull @Override protected DateFieldRenderer renderImpl()
    {
        return new DateFieldRendererImpl(getUiContext(), this);
    }

    @NotNull
    @Override
    public String asString()
    {
        // getIfCan passes null when the field is unreadable or unset, and formatDateAndTime
        // receives that null.
        return getUiContext().localization().formatDateAndTime(getIfCan());
    }
}
