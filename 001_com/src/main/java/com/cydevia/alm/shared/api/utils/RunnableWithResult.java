/*
 * Callback whose run() produces a T that may be null.
 */
package com.cydevia.alm.shared.api.utils;

import org.jetbrains.annotations.Nullable;

public interface RunnableWithResult<T> {

    @Nullable
    T run();

}
