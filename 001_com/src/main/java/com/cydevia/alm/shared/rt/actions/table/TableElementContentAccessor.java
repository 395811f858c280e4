/*
 * Reads and writes one kind of content, of type U, on a DOM element of type T.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.google.gwt.dom.client.Element;

import org.jetbrains.annotations.Nullable;

interface TableElementContentAccessor<T extends Element, U> {

    @Nullable
    U getContent(@Nullable T element);

    void setContent(@Nullable T element, @Nullable U content);

}
