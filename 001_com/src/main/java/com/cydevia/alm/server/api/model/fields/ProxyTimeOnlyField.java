/*
 * Exposes a time-of-day value stored on a persisted object as a Date, converting to and from the
 * stored TimeOnly type on each read and write. Both get and set first check that the transaction
 * is not finished. The value is shown through the UI localization's time-only format, which the
 * renderer writes as plain text.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.UpdatableTimeOnlyField;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyTimeOnlyField extends ProxyScalarField<Date> implements UpdatableTimeOnlyField {

    public ProxyTimeOnlyField(@NotNull String id, @NotNull IPObject object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @Nullable
    @Override
    public Date get() {
        transaction.checkNotFinished();
        // A null stored value gives null; otherwise the Date held by the TimeOnly is returned.
        TimeOnly value = (TimeOnly) object.getValue(id);
        return value != null ? value.getDate() : null;
    }

    @Override
    public void set(@Nullable Date value) {
        transaction.checkNotFinished();
        // Wrapping in TimeOnly keeps the stored type matching what get() casts to; null clears the
        // value.
        object.setValue(id, value != null ? new TimeOnly(value) : null);
    }

    @NotNull
    @Override
    protected Renderer renderImpl() {
        return new EmptyRenderer<Renderer>(getUiContext()) {
            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder) {
                builder.text(ProxyTimeOnlyField.this.asString());
            }
        };
    }

    @NotNull
    @Override
    public String asString() {
        return getUiContext().localization().formatTimeOnly(getIfCan());
    }

}
