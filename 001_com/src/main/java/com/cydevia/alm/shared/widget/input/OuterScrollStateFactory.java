/*
 * Creates an OuterScrollState; may return null, so callers check first.
 */
package com.cydevia.alm.shared.widget.input;

import org.jetbrains.annotations.Nullable;

public interface OuterScrollStateFactory {
    @Nullable
    OuterScrollState create();
}
