package com.cydevia.alm.shared;

import org.jetbrains.annotations.Nullable;

/**
 * Signals that shared object provides optional thread info
 *
 */
public interface HasThreadInfo {
    /**
     * Optional thread information; null means none.
     */
    @Nullable
    String info();
}
