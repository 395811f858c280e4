/*
 * Entry point for activities: a lookup by global id, which may return null, or a new search
 * builder.
 */
package com.cydevia.alm.shared.api.model.activity.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InternalActivities {

    @Nullable
    InternalActivity byId(@NotNull String globalId);

    @NotNull
    ActivitySelector search();
}
