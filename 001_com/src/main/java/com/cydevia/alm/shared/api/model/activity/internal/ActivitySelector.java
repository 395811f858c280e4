/*
 * Builder for activity searches: project, query and count each return a selector, so they can be
 * chained, and get runs the search and returns results with a size.
 */
package com.cydevia.alm.shared.api.model.activity.internal;

import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ActivitySelector {

    @NotNull
    ActivitySelector project(@Nullable String projectId);

    @NotNull
    ActivitySelector query(@Nullable String query);

    @NotNull
    ActivitySelector count(int count);

    @NotNull
    IterableWithSize<InternalActivity> get();
}
