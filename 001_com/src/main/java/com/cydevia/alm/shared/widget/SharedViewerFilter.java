/*
 * Per-element predicate used by SharedViewer; select returns true for accepted elements.
 */
package com.cydevia.alm.shared.widget;

import org.jetbrains.annotations.NotNull;

public interface SharedViewerFilter<T> {

    boolean select(@NotNull T element);

}
