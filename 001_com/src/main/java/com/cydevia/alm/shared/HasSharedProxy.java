package com.cydevia.alm.shared;

import org.jetbrains.annotations.NotNull;

/**
 * Signals that shared object provides a shared proxy.
 *
 */
public interface HasSharedProxy {
    /**
     * Exposes a serializable proxy that can create the UI widget for this object.
     */
    @NotNull
    HasUiProxy getSharedProxy();
}
