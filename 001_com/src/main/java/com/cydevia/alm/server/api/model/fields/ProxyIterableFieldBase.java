/*
 * Makes a proxy field usable as a sized iterable. Every collection method checks that the
 * transaction is unfinished and then forwards to the iterable that the subclass supplies through
 * getIterable. The state analyzer counts the field as empty exactly when that iterable is empty.
 * All public members here are final, so subclasses change the contents only through getIterable.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.ReadOnlyFieldStateAnalyzer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.platform.persistence.model.IHasValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public abstract class ProxyIterableFieldBase<T extends IHasValues, E extends CanRender<? extends Renderer>> extends ProxyField<T> implements Field, IterableWithSize<E> {

    protected ProxyIterableFieldBase(@NotNull String id, @NotNull T object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    /**
     * Called anew by every forwarding method, so size() followed by iterator() makes two calls. An
     * implementation that builds a new iterable each time pays that cost per call and may return
     * different contents between calls.
     */
    @NotNull
    abstract protected IterableWithSize<E> getIterable();


    @NotNull
    @Override
    public final ReadOnlyFieldStateAnalyzer is() {
        transaction.checkNotFinished();
        return new ProxyReadOnlyFieldStateAnalyzer(id, object) {
            @Override
            public boolean empty() {
                // Goes through isEmpty, so the transaction is checked again each time empty() is
                // evaluated, and an analyzer used after the transaction finishes fails.
                return ProxyIterableFieldBase.this.isEmpty();
            }
        };
    }

    @Override
    public final int size() {
        transaction.checkNotFinished();
        return getIterable().size();
    }

    @Override
    public final boolean isEmpty() {
        transaction.checkNotFinished();
        return getIterable().isEmpty();
    }

    @Override
    public final void addAllTo(@NotNull Collection<? super E> collection) {
        transaction.checkNotFinished();
        getIterable().addAllTo(collection);
    }

    @NotNull
    @Override
    public final ArrayList<E> toArrayList() {
        transaction.checkNotFinished();
        return getIterable().toArrayList();
    }

    @NotNull
    @Override
    @SuppressWarnings("SuspiciousToArrayCall")
    public final E[] toArray(@NotNull E[] array) {
        transaction.checkNotFinished();
        // How the passed array is filled or replaced is decided by the supplied iterable's
        // toArray.
        return getIterable().toArray(array);
    }

    @NotNull
    @Override
    public final Iterator<E> iterator() {
        transaction.checkNotFinished();
        // The transaction is checked only when the iterator is obtained; later steps of the
        // iteration are not checked here.
        return getIterable().iterator();
    }
}
