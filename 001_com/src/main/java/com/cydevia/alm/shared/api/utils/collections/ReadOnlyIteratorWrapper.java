package com.cydevia.alm.shared.api.utils.collections;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * Iterator that hands out the elements of another iterator but refuses to remove them.
 */
public final class ReadOnlyIteratorWrapper<E> implements Iterator<E> {

    @NotNull
    private final Iterator<E> delegate;

    public ReadOnlyIteratorWrapper(@NotNull Iterator<E> delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public E next() {
        return delegate.next();
    }

    @Override
    public void remove() {
        // Refusing removal keeps callers from changing the wrapped collection; hasNext and next
        // pass straight through.
        throw new UnsupportedOperationException("The collection is read-only");
    }
}
