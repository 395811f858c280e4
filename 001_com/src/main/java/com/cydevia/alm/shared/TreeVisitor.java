/*
 * Visits one tree element at a time; the tree-walking code decides what a true or false result
 * means.
 */
package com.cydevia.alm.shared;

import org.jetbrains.annotations.NotNull;

public interface TreeVisitor<E> {

    boolean visit(@NotNull E element);
}
