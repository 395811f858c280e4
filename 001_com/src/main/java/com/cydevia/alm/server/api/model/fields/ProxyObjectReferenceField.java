/*
 * Base for fields that store a reference to another persistence object and expose it as a typed
 * model object. Reads map the stored old-API object through the transaction's object registry.
 * Writes store the value's old-API form, and setByReference resolves a reference inside the
 * transaction before delegating to set. Comparison reports no difference when the comparator finds
 * the same referenced value, and otherwise uses the scalar comparison.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.ModelObjectBase;
import com.cydevia.alm.shared.api.model.ModelObjectReferenceBase;
import com.cydevia.alm.shared.api.model.ModelObjectSelector;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.fields.UpdatableObjectReferenceField;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.persistence.model.IHasValues;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProxyObjectReferenceField<T extends ModelObjectBase<T, R>, R extends ModelObjectReferenceBase<T, R>,
                                                S extends ModelObjectSelector<T, S, R>>
        extends ProxyScalarField<T>
        implements UpdatableObjectReferenceField<T, R, S>
{
    protected ProxyObjectReferenceField(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @Override
    @Nullable
    public T get() {
        transaction.checkNotFinished();
        // The stored value is the raw persistence object; getForOldApiObject maps it to its model
        // wrapper, and the unchecked cast to T relies on the id holding an object of the matching
        // kind.
        IPObject pObject = (IPObject) object.getValue(id);
        if (pObject == null) {
            return null;
        }
        return (T) transaction.objects().getForOldApiObject(pObject);
    }

    @Override
    public void set(@Nullable T value) {
        transaction.checkNotFinished();
        if (value == null) {
            // Clearing stores null directly, because asking for the old-API form needs a non-null
            // value.
            object.setValue(id, null);
        } else {
            object.setValue(id, value.getOldApi());
        }
    }

    @Override
    public final void setByReference(@Nullable R reference) {
        transaction.checkNotFinished();
        // Both branches go through set, so a subclass that overrides set also controls writes made
        // by reference.
        if (reference == null) {
            set(null);
        } else {
            set(reference.getOriginal(transaction));
        }
    }

    @Override
    @NotNull
    protected Renderer renderImpl() {
        T value = get();
        return value != null ? value.render() : new EmptyRenderer<>(getUiContext());
    }

    @Override
    @NotNull
    public FieldDifferences compareWith(@NotNull Field rightField) {
        // When the comparator reports the same value, an empty differences object is returned
        // instead of the generic scalar comparison.
        if (new ObjectReferenceFieldComparator(this, rightField).haveSameValue()) {
            return new EmptyFieldDifferences<>(this, rightField, transaction.context());
        } else {
            return super.compareWith(rightField);
        }
    }
}
