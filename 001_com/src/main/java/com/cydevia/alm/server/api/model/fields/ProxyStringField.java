/*
 * Wraps a string value of a persisted object so that reads return trimmed text and never null, and
 * blank input is stored as no value. Reads and writes go through the scalar base class. Rendering
 * writes the value as plain text. Comparing with a plain-text or string field switches to a text
 * diff instead of the base comparison.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyStringField extends ProxyScalarField<String> implements UpdatableStringField {

    public ProxyStringField(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction
            transaction) {
        super(id, object, transaction);
    }

    @NotNull
    @Override
    public String get() {
        // A stored null becomes an empty string, so callers need no null check; a stored "  a "
        // reads as "a".
        String s = super.get();
        return s != null ? s.trim() : "";
    }

    @NotNull
    @Override
    public String getIfCan() {
        String s = super.getIfCan();
        return s != null ? s.trim() : "";
    }

    @Override
    public void set(@Nullable String value) {
        // Trimming before storing saves "  abc " as "abc", and a value of only spaces is saved as
        // null rather than as an empty string, so get() returns "" for both null and blank input.
        if (value != null) {
            value = value.trim();
            if (value.isEmpty()) {
                value = null;
            }
        }
        super.set(value);
    }

    @NotNull
    @Override
    protected Renderer renderImpl() {
        return new StringFieldRenderer(getUiContext(), this);
    }

    @Override
    protected boolean isEmpty() {
        return get().isEmpty();
    }

    @NotNull
    @Override
    public FieldDifferences compareWith(@NotNull Field rightField) {
        if (TextFieldDifferences.isUsableFor(rightField)) {
            return new TextFieldDifferences(this, rightField, transaction.context());
        } else {
            return super.compareWith(rightField);
        }
    }

}
