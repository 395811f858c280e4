/*
 * Implemented by elements that pass a TreeVisitor over their contents.
 */
package com.cydevia.alm.shared;

import org.jetbrains.annotations.NotNull;

public interface AcceptsTreeVisitor<E> {

    void accept(@NotNull TreeVisitor<E> visitor);

}
