package com.cydevia.alm.shared;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * Visits the elements of the iterator in order and descends into each element the visitor accepts.
 */
public class AcceptsTreeVisitorImpl<E extends AcceptsTreeVisitor<E>> implements AcceptsTreeVisitor<E> {
    @NotNull
    private final Iterator<E> iterator;

    public AcceptsTreeVisitorImpl(@NotNull Iterator<E> iterator) {
        this.iterator = iterator;
    }

    @Override
    public void accept(@NotNull TreeVisitor<E> visitor) {
        // The iterator is consumed, so a second accept call on the same instance visits nothing.
        while (iterator.hasNext()) {
            E object = iterator.next();
            // Children are visited only when visit returns true for their parent; returning false
            // skips the whole subtree.
            if (visitor.visit(object)) {
                object.accept(visitor);
            }
        }

    }

}
