/*
 * Lets a component take a nullable save callback and reset its save-called state.
 */
package com.cydevia.alm.shared.rte;

import org.jetbrains.annotations.Nullable;

public interface HasSaveCallback {
    void setSaveCallback(@Nullable final Runnable runnable);

    void resetSaveCalled();
}
