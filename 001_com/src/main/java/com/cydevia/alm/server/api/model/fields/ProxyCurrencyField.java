/*
 * Presents a currency amount stored on a persistent object as a BigDecimal field. A read unwraps
 * the stored Currency and a write wraps the amount, with null meaning unset. The string form and
 * the HTML rendering both come from asString, which respects read permission.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.UpdatableCurrencyField;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.core.util.types.Currency;
import com.cydevia.platform.persistence.model.IPObject;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyCurrencyField extends ProxyScalarField<BigDecimal> implements UpdatableCurrencyField
{
    public ProxyCurrencyField(@NotNull String id, @NotNull IPObject object, @NotNull InternalReadOnlyTransaction transaction)
    {
        super(id, object, transaction);
    }

    @Nullable
    @Override
    public BigDecimal get()
    {
        transaction.checkNotFinished();
        // The stored value must be a Currency or null; any other type makes this cast fail.
        Currency value = (Currency) object.getValue(id);
        return value != null ? value.getValue() : null;
    }

    @Override
    public void set(@Nullable BigDecimal value)
    {
        transaction.checkNotFinished();
        // Null clears the key instead of storing a Currency that has no amount.
        object.setValue(id, value != null ? new Currency(value) : null);
    }

    @NotNull
    @Override
    public String asString()
    {
        // getIfCan yields null when the field cannot be read, so an unreadable or unset value
        // prints as an empty string.
        BigDecimal value = getIfCan();
        return value != null ? String.valueOf(value) : "";
    }

    @NotNull
    @Override
    protected Renderer renderImpl()
    {
        return new EmptyRenderer(getUiContext())
        {
            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder)
            {
                // The amount is shown as String.valueOf gives it, with no currency symbol or
                // locale formatting; for example, 12.50 keeps its scale and shows as 12.50.
                builder.text(asString());
            }
        };
    }
}
