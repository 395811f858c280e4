/*
 * Exposes a boolean value stored under one key on a persisted value holder as a field that can be
 * read and updated. A read counts only a stored Boolean TRUE as true, and a write stores null in
 * place of false, so false and unset cannot be told apart. Emptiness means false. Reads, writes,
 * rendering and state checks first make sure the transaction is not finished.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.fields.ReadOnlyFieldStateAnalyzer;
import com.cydevia.alm.shared.api.model.fields.UpdatableBooleanField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public class ProxyBooleanField extends ProxyField<IHasValues> implements UpdatableBooleanField
{
    public ProxyBooleanField(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction)
    {
        super(id, object, transaction);
    }

    @Override public boolean get()
    {
        transaction.checkNotFinished();
        // Boolean.TRUE.equals makes a missing value, or any value that is not a Boolean, read as
        // false instead of throwing.
        return Boolean.TRUE.equals(object.getValue(id));
    }

    @Override public boolean getIfCan()
    {
        // When the field is not readable, this returns false at once and never reads the stored
        // value.
        return can().read() && get();
    }

    @Override
    public final void set(boolean bool)
    {
        transaction.checkNotFinished();
        // Only true is stored. False becomes null, so setting false clears the key, and a later
        // get() still returns false.
        object.setValue(id, bool ? bool : null);
    }

    @NotNull
    @Override
    protected Renderer renderImpl()
    {
        transaction.checkNotFinished();
        return new BooleanFieldRenderer(getUiContext(), this);
    }

    @NotNull
    @Override
    public final ReadOnlyFieldStateAnalyzer is()
    {
        transaction.checkNotFinished();
        return new ProxyReadOnlyFieldStateAnalyzer(id, object)
        {
            @Override public boolean empty()
            {
                // The field counts as empty exactly when its value is false, which also covers an
                // unset key.
                return !get();
            }
        };
    }

    @NotNull
    @Override
    public FieldDifferences compareWith(@NotNull Field fieldOther)
    {
        // Equal values against another boolean field give an empty difference. Anything else,
        // including a boolean with a different value, falls back to the base comparison, which
        // reports the two fields as incompatible.
        if( fieldOther instanceof BooleanField && get() == ((BooleanField) fieldOther).get()) {
            return new EmptyFieldDifferences<Field>(this, fieldOther, transaction.context());
        }
        return super.compareWith(fieldOther);
    }
}
