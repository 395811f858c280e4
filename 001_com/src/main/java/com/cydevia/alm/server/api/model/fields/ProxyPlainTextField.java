/*
 * Exposes a text value stored on a persistence object as a plain-text field. get wraps the stored
 * text in a ProxyText tied to a container object, which can differ from the object holding the
 * value. set converts any incoming Text to its plain form before storing it. setPlainText
 * normalizes strings and funnels them through set, and emptiness, rendering and comparison are all
 * based on the plain-text view.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.fields.Text;
import com.cydevia.alm.shared.api.model.fields.UpdatablePlainTextField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyPlainTextField extends ProxyScalarField<Text> implements UpdatablePlainTextField {
    /**
     * Passed to every ProxyText this field creates; the three-argument constructor uses the value
     * holder itself.
     */
    @NotNull
    final IHasValues containerObject;

    public ProxyPlainTextField(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction) {
        this(id, object, object, transaction);
    }

    public ProxyPlainTextField(@NotNull String id, @NotNull IHasValues object,
            @NotNull IHasValues containerObject, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
        this.containerObject = containerObject;
    }

    @Override
    @Nullable
    public Text get() {
        transaction.checkNotFinished();
        // The cast expects the core Text type under this id; a null stored value gives null, not
        // an empty Text.
        com.cydevia.core.util.types.Text value = (com.cydevia.core.util.types.Text) object.getValue(id);
        return value != null ? new ProxyText(value, containerObject, transaction) : null;
    }

    @Override
    public void set(@Nullable Text value) {
        transaction.checkNotFinished();
        com.cydevia.core.util.types.Text oldValue = null;
        if (value != null) {
            // Only the plain-text form of the incoming Text is kept, so the stored value is always
            // a plain Text.
            oldValue = com.cydevia.core.util.types.Text.plain(value.asPlainText());
        }
        object.setValue(id, oldValue);
    }

    @Override
    @NotNull
    public final String asPlainText() {
        // An unreadable or unset field yields "" instead of null.
        Text text = getIfCan();
        return text != null ? text.asPlainText() : "";
    }

    @Override
    public final void setPlainText(@Nullable String value) {
        transaction.checkNotFinished();
        // Whitespace-only input collapses to null: "  abc " stores "abc", and "   " clears the
        // field.
        if (value != null) {
            value = value.trim();
            if (value.isEmpty()) {
                value = null;
            }
        }
        // Calls the overridable set, so the stored value is the converted text that the field's
        // set stores, not the ProxyText wrapper itself.
        set(value != null ? new ProxyText(com.cydevia.core.util.types.Text.plain(value), containerObject, transaction) : null);
    }

    @Override
    @NotNull
    protected Renderer renderImpl() {
        return new PlainTextFieldRenderer(getUiContext(), this);
    }

    @Override
    protected boolean isEmpty() {
        // Text whose plain form is empty counts as empty, not just a null value.
        return asPlainText().isEmpty();
    }

    @Override
    @NotNull
    public FieldDifferences compareWith(@NotNull Field rightField) {
        // TextFieldDifferences is used when it accepts the right field; otherwise the scalar
        // comparison applies.
        if (TextFieldDifferences.isUsableFor(rightField)) {
            return new TextFieldDifferences(this, rightField, transaction.context());
        } else {
            return super.compareWith(rightField);
        }
    }

}
