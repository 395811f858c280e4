/*
 * Viewer over elements of type T that accepts SharedViewerFilter predicates; filter() applies
 * them.
 */
package com.cydevia.alm.shared.widget;

import org.jetbrains.annotations.NotNull;

public interface SharedViewer<T> {

    void addFilter(@NotNull SharedViewerFilter<T> filter);

    void removeFilter(@NotNull SharedViewerFilter<T> filter);

    void filter();
    
}
