/*
 * Base for single-value fields. get casts the raw value stored under the id on the holder, set
 * stores the value unchanged, and both check the transaction first. getIfCan gates reads on the
 * read permission. is builds a state analyzer whose empty answer delegates to the overridable
 * isEmpty. compareWith uses scalar differences when the other side is also scalar.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.fields.ReadOnlyFieldStateAnalyzer;
import com.cydevia.alm.shared.api.model.fields.ScalarField;
import com.cydevia.alm.shared.api.model.fields.UpdatableScalarField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProxyScalarField<T> extends ProxyField<IHasValues> implements UpdatableScalarField<T> {

    protected ProxyScalarField(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @Override
    @Nullable
    public T get() {
        transaction.checkNotFinished();
        // Unchecked cast, so a stored value of another type fails only where the caller uses it as
        // T.
        return (T) object.getValue(id);
    }

    @Override
    @Nullable
    public T getIfCan() {
        // Returns null for an unreadable field, so callers can't tell unreadable from unset.
        return can().read() ? get() : null;
    }

    @Override
    public void set(@Nullable T value) {
        transaction.checkNotFinished();
        object.setValue(id, value);
    }

    @Override
    @NotNull
    public final ReadOnlyFieldStateAnalyzer is() {
        transaction.checkNotFinished();
        // A new analyzer is built on each call, and its empty() calls this field's isEmpty when
        // asked, so subclass overrides apply.
        return new ProxyReadOnlyFieldStateAnalyzer(id, object) {
            
            @Override
            public boolean empty() {
                return isEmpty();
            }
        };
    }

    protected boolean isEmpty() {
        // Reads through get, not getIfCan, so the read permission isn't consulted here.
        return get() == null;
    }

    @Override
    @NotNull
    public FieldDifferences compareWith(@NotNull Field rightField) {
        if (rightField instanceof ScalarField<?>) {
            return new ScalarFieldDifferences(this, (ScalarField<?>) rightField);
        } else {
            return super.compareWith(rightField);
        }
    }
}
