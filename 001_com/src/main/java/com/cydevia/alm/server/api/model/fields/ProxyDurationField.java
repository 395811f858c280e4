/*
 * Converts a duration field between the platform's stored DurationTime and the shared Duration
 * value type. A read builds a Duration by parsing the stored value's string form. A write goes the
 * other way, through Duration's default string format and the DurationTime parser. Text and HTML
 * output both come from asString, which honours read permission.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.DurationValue;
import com.cydevia.alm.shared.api.model.fields.UpdatableDurationField;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.types.duration.DurationTimeFactory;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.portal.shared.Duration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyDurationField extends ProxyScalarField<DurationValue> implements UpdatableDurationField
{
    public ProxyDurationField(@NotNull String id, @NotNull IPObject object, @NotNull InternalReadOnlyTransaction transaction)
    {
        super(id, object, transaction);
    }

    @Nullable
    @Override
    public DurationValue get()
    {
        transaction.checkNotFinished();
        DurationTime value = (DurationTime) object.getValue(id);
        try
        {
            // The conversion goes through the string form of the stored value; the true flag is
            // passed to the Duration constructor as it stands.
            return value != null ? new Duration(value.toString(), true) : null;
        }
        catch (Exception e)
        {
            // Any failure while building the Duration is rethrown unchecked, so get() throws
            // instead of returning null for a stored value that cannot be converted.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void set(@Nullable DurationValue value) {
        transaction.checkNotFinished();
        // Only Duration instances are converted. Null, or any other DurationValue implementation,
        // clears the stored value.
        if (value instanceof Duration)
        {
            Duration duration = (Duration) value;
            // The conversion goes through text: toStringDefaultFormat on the Duration side, then
            // parseDuration on the DurationTime side.
            object.setValue(id, DurationTimeFactory.durationTime().parseDuration(duration.toStringDefaultFormat()));
        }
        else
        {
            object.setValue(id, null);
        }
    }

    @NotNull
    @Override
    protected Renderer renderImpl()
    {
        return new EmptyRenderer<Renderer>(getUiContext())
        {
            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder)
            {
                builder.text(asString());
            }
        };
    }

    @NotNull
    @Override
    public String asString()
    {
        DurationValue value = getIfCan();
        // An unreadable or unset duration prints as an empty string.
        return value != null ? value.toString() : "";
    }
}
