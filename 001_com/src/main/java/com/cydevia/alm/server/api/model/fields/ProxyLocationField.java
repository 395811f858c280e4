/*
 * Offers a read-only string view of a location-valued field: get reads the stored Location and
 * returns its serialized form, set always throws, and rendering writes that same serialized text.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.LocationField;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.location.Location;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyLocationField extends ProxyScalarField<String> implements LocationField {

    public ProxyLocationField(@NotNull String id, @NotNull IPObject object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @Nullable
    @Override
    public String get() {
        transaction.checkNotFinished();
        // The stored value is cast to Location, so a value of another type throws
        // ClassCastException; a null value gives null.
        Location value = (Location) object.getValue(id);
        return value != null ? value.serialize() : null;
    }

    @Override
    public void set(@Nullable String value) {
        transaction.checkNotFinished();
        // Writing is unsupported in every case, although the transaction is still checked before
        // the exception is thrown.
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    protected Renderer renderImpl() {
        return new EmptyRenderer(this.getUiContext()) {
            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder) {
                // get is called when htmlTo runs, so the location is read and the transaction
                // checked at render time; a null location passes null to builder.text.
                builder.text(ProxyLocationField.this.get());
            }
        };
    }

}
