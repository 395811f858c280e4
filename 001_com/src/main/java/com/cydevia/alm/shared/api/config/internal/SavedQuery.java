/*
 * One saved query: its name, query text and whether it is default.
 */
package com.cydevia.alm.shared.api.config.internal;

import org.jetbrains.annotations.NotNull;

public interface SavedQuery {
    @NotNull String getName();
    @NotNull String getQuery();
    boolean isDefault();
}
