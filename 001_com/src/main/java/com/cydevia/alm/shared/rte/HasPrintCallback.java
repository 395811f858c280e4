/*
 * Lets a component take a nullable Runnable as its print callback.
 */
package com.cydevia.alm.shared.rte;

import org.jetbrains.annotations.Nullable;

public interface HasPrintCallback {
    void setPrintCallback(@Nullable final Runnable runnable);
}
