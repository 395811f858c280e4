/*
 * Adds rendering and comparison to iterable fields. render checks the transaction and read
 * permission before delegating to the subclass's renderImpl. compareWith diffs element by element
 * only when the other field has exactly the same class. Elements are matched through a compare
 * key, which is the element itself unless a subclass overrides createCompareDelegate.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.fields.IterableField;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public abstract class ProxyIterableField<T extends IHasValues, E extends CanRender<? extends Renderer>> extends ProxyIterableFieldBase<T, E> implements IterableField<E> {

    protected ProxyIterableField(@NotNull String id, @NotNull T object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @SuppressWarnings("EqualsBetweenInconvertibleTypes")
    @NotNull
    @Override
    public final RendererOfIterable render() {
        transaction.checkNotFinished();
        if (!can().read()) {
            // An unreadable field renders as an empty list renderer rather than throwing. render
            // is final, so every subclass keeps this permission check.
            return new RendererOfIterableImpl<>(getUiContext(), ImmutableStrictList.EMPTY);
        }
        return renderImpl();
    }

    @NotNull
    @Override
    abstract protected RendererOfIterable renderImpl();


    @NotNull
    @Override
    public FieldDifferences compareWith(@NotNull Field rightField) {
        // Exact class equality is required, so an instance of a subclass and one of its parent
        // class do not take this path and go to the superclass comparison instead. The unchecked
        // cast relies on equal classes having the same element type E.
        if (getClass().equals(rightField.getClass())) {
            return createDifference((IterableField<E>) rightField);
        }
        return super.compareWith(rightField);
    }

    @NotNull
    protected IterableFieldDifferences<E> createDifference(@NotNull IterableField<E> rightField) {
        // Combines this field, the right field, the UI context and the compare delegate; override
        // this to change how the differences object is built.
        return new IterableFieldDifferences<>(this, rightField, getUiContext(), createCompareDelegate());
    }

    @NotNull
    @SuppressWarnings("unchecked")
    protected IterableFieldDifferences.Delegate<E> createCompareDelegate() {
        return new IterableFieldDifferences.Delegate<E>() {
            @SuppressWarnings("Convert2Lambda")
            @NotNull
            @Override
            public Object getCompareKey(@NotNull E element) {
                // The default key is the element itself; a subclass can key on something else,
                // such as an id, by overriding createCompareDelegate.
                return element;
            }
        };
    }
}
